/*
 * Checks a remote JSON release manifest for a newer Android build and lets the user download and
 * install it through a Compose button and dialogs. loadPelakRelease fetches the manifest over HTTP
 * on the IO dispatcher, and fetchUpdateInfo turns its "android" object into an UpdateInfo.
 * NativeUpdateChecker runs that check at startup, when the button is tapped and when an app_update
 * notification arrives. Its remembered state works together: checking and downloading block
 * overlapping work, availableUpdate drives the button label, update opens the install dialog and
 * message opens a separate info dialog. After the user confirms, the download and the install go
 * to PelakUpdateFiles.
 */
package com.prinoza.nativeapp

import android.content.ActivityNotFoundException
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val UPDATE_MANIFEST = "https://app-updates.example/release.json"

/** Single cache-busted Android update manifest reader shared by startup and manual checks. */
suspend fun loadPelakRelease(): JSONObject = withContext(Dispatchers.IO) {
    // The current time in milliseconds is added as a query value so each request has a distinct
    // URL and a cache along the way cannot answer with an old manifest.
    val connection = URL("$UPDATE_MANIFEST?fresh=${System.currentTimeMillis()}").openConnection() as HttpURLConnection
    try {
        // Connecting and reading each time out after 8000 ms. A timeout throws, and the callers'
        // catch blocks turn that into a failed check.
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        // Redirects are not followed, so a redirect response keeps its non-200 code and fails the
        // status check below.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty(
            "Cache-Control",
            "no-cache, no-store, max-age=0",
        )
        // Any status other than 200 throws IllegalStateException with the code, for example "HTTP
        // 404", and the body is not read.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            error("HTTP ${connection.responseCode}")
        }
        // The whole body is read as text and parsed at once. Malformed JSON throws JSONException
        // out of this function.
        JSONObject(
            connection.inputStream.bufferedReader().use { reader -> reader.readText() },
        )
    } finally {
        // disconnect runs after success and after every throw, including the status error above.
        connection.disconnect()
    }
}

/**
 * getJSONObject, getInt and getString throw when "android", "versionCode" or "apkUrl" is missing.
 * optString does not throw when "versionName" or "notes" is missing.
 */
private suspend fun fetchUpdateInfo(): UpdateInfo {
    val release = loadPelakRelease().getJSONObject("android")
    val code = release.getInt("versionCode")
    val label = release.optString("versionName")
    val notes = release.optString("notes")
    // A missing "minimumVersionCode" defaults to 0, so the update is optional unless the manifest
    // raises it above this build's version code.
    val required = release.optInt("minimumVersionCode", 0) > BuildConfig.VERSION_CODE
    // The APK URL is checked by PelakUpdateFiles before it is used.
    val apkUrl = PelakUpdateFiles.trustedUrl(release.getString("apkUrl"))
    return UpdateInfo(code, label, notes, required, apkUrl)
}

/** Update check button with dialogs for downloading and installing a newer Android release. */
@Composable
fun NativeUpdateChecker(
    modifier: Modifier = Modifier,
    compactHeader: Boolean = false,
    notification: NotificationRoute? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    var availableUpdate by remember { mutableStateOf<UpdateInfo?>(null) }
    var didStartupCheck by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf<Int?>(null) }

    // Only one check runs at a time: a call made while a check or download is running returns at
    // once. A manual check also opens the install dialog or an info message. A startup check only
    // changes the button label.
    fun checkForUpdate(manual: Boolean) {
        if (checking || downloading) return
        checking = true
        scope.launch {
            try {
                val found = fetchUpdateInfo()
                // A version code of 0 or less counts as a broken manifest. require then throws
                // IllegalArgumentException, which the generic catch below handles.
                require(found.code > 0) { "Invalid Android release" }
                // Only a code above this build's counts as an update. A startup check sets just this
                // value, which changes the button label without opening or closing the dialog.
                availableUpdate = found.takeIf { info -> info.code > BuildConfig.VERSION_CODE }
                // A non-null value opens the install dialog. A null value closes any dialog left
                // open by an earlier manual check.
                if (manual) update = availableUpdate
                if (manual && availableUpdate == null) {
                    // A code equal to this build's counts as current. Any lower positive code means
                    // the manifest is behind.
                    message = if (found.code == BuildConfig.VERSION_CODE) {
                        "نسخه پلاک به‌روز است (نسخه ${BuildConfig.VERSION_NAME})."
                    } else {
                        "فایل انتشار هنوز هماهنگ نشده است؛ دوباره بررسی کنید."
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the generic catch cannot turn a cancelled scope into
                // an error message.
                throw cancelled
            } catch (_: Exception) {
                // On failure the button label falls back to the default. Only a manual check shows
                // the error dialog, so a failed startup check stays silent.
                availableUpdate = null
                if (manual) {
                    update = null
                    message = "بررسی نسخه ممکن نشد. اتصال اینترنت را بررسی کن."
                }
            } finally {
                // checking is cleared in finally, so the button is enabled again and the
                // notification effect waiting on this value can go on.
                checking = false
            }
        }
    }

    // Keyed on Unit, this runs when the composable enters composition. didStartupCheck limits it
    // to one startup check while this remembered state lives.
    LaunchedEffect(Unit) {
        if (!didStartupCheck) {
            didStartupCheck = true
            // Clean up downloaded installers before the first check.
            PelakUpdateFiles.cleanupInstalled(context)
            checkForUpdate(manual = false)
        }
    }

    // A tapped app_update alert waits for a running check to end, then checks as the button does, so
    // the update dialog opens.
    LaunchedEffect(notification) {
        if (notification?.kind == "app_update") {
            // Without this wait, checkForUpdate would see checking as true and return without
            // opening anything.
            snapshotFlow { checking }.first { running -> !running }
            checkForUpdate(manual = true)
        }
    }

    // The button is disabled under the same condition that makes checkForUpdate return early.
    TextButton(
        onClick = { checkForUpdate(manual = true) },
        enabled = !checking && !downloading,
        modifier = modifier,
        contentPadding = if (compactHeader) {
            // The compact header uses tight padding and a two-line white label at 11sp. In both
            // variants the label shows, in order of priority, the checking text, then the
            // update-ready text, then the default prompt.
            PaddingValues(horizontal = 2.dp, vertical = 4.dp)
        } else {
            ButtonDefaults.TextButtonContentPadding
        },
    ) {
        if (compactHeader) {
            Text(
                text = if (checking) "در حال بررسی…" else if (availableUpdate != null) "نسخه جدید\nآماده است" else "بررسی\nبه‌روزرسانی",
                color = Color.White,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        } else {
            Text(
                if (checking) "در حال بررسی…" else if (availableUpdate != null) "نسخه جدید آماده است" else "بررسی به‌روزرسانی",
            )
        }
    }

    // The install dialog shows while update is non-null. For a required update, the
    // outside-dismiss handler does nothing and there is no later button, so the user cannot close
    // the dialog themselves.
    update?.let { currentUpdate ->
        AlertDialog(
            onDismissRequest = { if (!currentUpdate.required && !downloading) update = null },
            title = { Text("به‌روزرسانی پلاک") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "نسخه ${currentUpdate.label}\n${currentUpdate.notes}\n" +
                            "فایل در فضای موقت پلاک ذخیره می‌شود. نصب فقط با تأیید شما انجام می‌شود.",
                    )
                    // While downloading, an indeterminate bar is shown. The text shows the last
                    // reported percentage, or a waiting text until the first progress callback
                    // arrives.
                    if (downloading) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text(
                            downloadProgress?.let { value -> "دریافت فایل: $value٪" }
                                ?: "در حال بررسی و دریافت فایل…",
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = !downloading,
                    onClick = {
                        if (!downloading) {
                            downloading = true
                            // Progress is cleared before each attempt so a value from an earlier
                            // attempt is never shown.
                            downloadProgress = null
                            scope.launch {
                                try {
                                    // The progress lambda writes straight into Compose state, so
                                    // each reported value recomposes the dialog text.
                                    val file = PelakUpdateFiles.download(
                                        context,
                                        currentUpdate.code,
                                        currentUpdate.apkUrl,
                                    ) { p -> downloadProgress = p }
                                    // When install returns false, the dialog stays open and a
                                    // message asks the user to allow installs from this app in
                                    // Android settings and then try again.
                                    if (PelakUpdateFiles.install(context, file)) {
                                        update = null
                                    } else {
                                        message = "اجازه نصب از پلاک را در تنظیمات اندروید فعال کن، سپس دوباره دریافت به‌روزرسانی را بزن. فایل سالم دوباره دانلود نمی‌شود."
                                    }
                                } catch (cancelled: CancellationException) {
                                    throw cancelled
                                } catch (_: ActivityNotFoundException) {
                                    message = "نصب‌کننده اندروید در دسترس نیست."
                                } catch (invalid: IllegalStateException) {
                                    // A null exception message falls back to a generic text. These
                                    // specific catches must come before the catch for Exception,
                                    // which would otherwise handle them first.
                                    message = invalid.message ?: "دریافت فایل ناموفق بود."
                                } catch (_: Exception) {
                                    message = "دریافت یا نصب فایل ناموفق بود. اینترنت را بررسی کن و دوباره تلاش کن."
                                } finally {
                                    // Both values are reset in finally, so the buttons work again
                                    // after success, failure or cancellation.
                                    downloading = false
                                    downloadProgress = null
                                }
                            }
                        }
                    },
                ) {
                    Text(if (downloading) "در حال دریافت…" else "دریافت و نصب")
                }
            },
            dismissButton = {
                if (!currentUpdate.required) {
                    TextButton(
                        enabled = !downloading,
                        onClick = { update = null },
                    ) { Text("بعداً") }
                }
            },
        )
    }

    // The message dialog is separate from the install dialog, so an install error can appear while
    // update is still set and the install dialog stays open.
    message?.let { currentMessage ->
        AlertDialog(
            onDismissRequest = { message = null },
            title = { Text("بررسی به‌روزرسانی") },
            text = { Text(currentMessage) },
            confirmButton = { TextButton(onClick = { message = null }) { Text("باشه") } },
        )
    }
}
