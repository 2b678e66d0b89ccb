/*
 * Renders several account screens in Compose: a support inbox that switches between a thread list,
 * one thread's messages and a new-thread form, a showroom profile editor, release notes,
 * per-listing view statistics and a static list of safety tips. Each network-backed screen keeps
 * its data in remembered state and loads it in a LaunchedEffect keyed on a retry counter, so
 * incrementing the counter runs the load again. Loads rethrow CancellationException so a cancelled
 * effect is not reported as a failure. Any other exception becomes an error flag or message shown
 * in the UI. The support page passes its raw MutableState holders to helpers, so both sides read
 * and write the same state.
 */
package com.prinoza.nativeapp

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException

@Composable
fun PelakSupportPage(api: PelakApi, session: PelakSession, messageId: String? = null) {
    val scope = rememberCoroutineScope()
    var threads by remember { mutableStateOf<List<SupportThread>>(emptyList()) }
    // Each of these values is kept as a MutableState holder plus a delegated var. The var is used
    // locally, and the holder is passed to SupportThreadItemContent or PelakSupportFormItem so
    // they can change the same state.
    val messagesState = remember { mutableStateOf<List<SupportMessage>>(emptyList()) }
    var messages by messagesState
    val activeState = remember { mutableStateOf<SupportThread?>(null) }
    var active by activeState
    val composing = remember { mutableStateOf(false) }
    var showNewThread by composing
    val pendingThread = remember { mutableStateOf<SupportThread?>(null) }
    var createdThread by pendingThread
    val pendingMessageId = remember { mutableStateOf<String?>(null) }
    var pendingId by pendingMessageId
    val context = LocalContext.current
    val screenshot = remember { mutableStateOf<Uri?>(null) }
    var attachment by screenshot
    val uploadedScreenshot = remember { mutableStateOf<String?>(null) }
    var attachmentName by uploadedScreenshot
    // A new pick replaces the attachment and clears attachmentName, so a name stored for the
    // previous file is not paired with the new Uri. A cancelled pick returns null and keeps the
    // current choice.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            attachment = uri
            attachmentName = null
        }
    }
    val subjectState = remember { mutableStateOf("") }
    var newSubject by subjectState
    val bodyState = remember { mutableStateOf("") }
    var newBody by bodyState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    var loading by remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Bumped by the refresh button, by message changes and through the refresh holder given to the
    // send form; because it is a key of the load effect, each bump reloads the current view.
    val refresh = remember { mutableIntStateOf(0) }
    var retryCount by refresh

    // Opens the thread that contains the given message, if one was passed in.
    LaunchedEffect(messageId) {
        // Null or blank ids skip the lookup, and a failed lookup leaves the list view in place.
        // Setting active changes active?.id, which restarts the load effect below with that
        // thread's messages.
        if (!messageId.isNullOrBlank()) {
            runCatching { api.supportThreadForMessage(messageId, session) }
                .getOrNull()?.let { active = it }
        }
    }

    // Keyed on the thread id rather than the object, so replacing active with a copy that has the
    // same id does not reload. With no active thread it loads the thread list, otherwise that
    // thread's messages.
    LaunchedEffect(active?.id, retryCount) {
        loading = true
        error = ""
        try {
            // A delegated var cannot be smart-cast, so active is read once into a val before
            // branching.
            val current = active
            if (current == null)
                threads = api.supportThreads(session)
            else
                messages = api.supportMessages(session, current)
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            error = "دریافت گفتگوها انجام نشد. دوباره تلاش کن."
        } finally {
            loading = false
        }
    }

    // imePadding keeps the send form above the on-screen keyboard.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            SupportHeader(
                active = active,
                showNewThread = showNewThread,
                loading = loading,
                sending = sending,
                error = error,
                onNewThread = {
                    createdThread = null
                    pendingId = null
                    newSubject = ""
                    newBody = ""
                    attachment = null
                    attachmentName = null
                    showNewThread = true
                },
                onBack = {
                    active = null
                    showNewThread = false
                    messages = emptyList()
                },
                onRefresh = { retryCount++ }
            )
        }

        // Three modes: the list when no thread is open and no draft is shown, an open thread's
        // messages, or else the new-thread form.
        if (active == null && !showNewThread) {
            // Keying rows by thread id keeps each row's item state attached to the same thread
            // across reloads.
            items(threads.size, key = { threads[it].id }) { index ->
                SupportThreadItemContent(threads, messagesState, activeState)(this, index)
            }
            // The empty notice appears only after a finished load returned no threads without
            // error, so it does not flash while loading.
            if (threads.isEmpty() && !loading && error.isEmpty()) {
                item { Text("هنوز گفتگویی وجود ندارد.") }
            }
        } else {
            val current = active
            if (current != null) {
                item { Text(current.subject) }
                items(messages) { message ->
                    SupportMessageRow(message, api, session, onChanged = { retryCount++ }, onError = { error = it })
                }
            } else {
                item {
                    SupportNewThreadForm(
                        subject = newSubject,
                        onSubject = { newSubject = it },
                        enabled = !sending,
                        createdThread = createdThread
                    )
                }
            }

            // A closed thread gets a notice instead of the form. In the new-thread mode current is
            // null, null?.status is never "closed", and the form is shown.
            if (current?.status == "closed") {
                item { Text("این گفتگو بسته شده است.") }
            } else {
                item {
                    // A successful send clears the form, opens the thread and bumps the reload.
                    PelakSupportFormItem(
                        picker = launcher,
                        thread = current,
                        scope = scope,
                        api = api,
                        session = session,
                        context = context,
                        body = bodyState,
                        busy = sendingState,
                        pendingMessageId = pendingMessageId,
                        screenshot = screenshot,
                        uploadedScreenshot = uploadedScreenshot,
                        subject = subjectState,
                        error = errorState,
                        pendingThread = pendingThread,
                        active = activeState,
                        composing = composing,
                        refresh = refresh,
                    )(this)
                }
            }
        }
    }
}

@Composable
private fun SupportHeader(
    active: SupportThread?,
    showNewThread: Boolean,
    loading: Boolean,
    sending: Boolean,
    error: String,
    onNewThread: () -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Stateless. The caller supplies all flags and handles every click.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("پشتیبانی", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Back is held while a send runs, since a finished send opens its thread.
            if (active != null || showNewThread) TextButton(onClick = onBack, enabled = !sending) { Text("بازگشت به گفتگوها") }
            else Button(onClick = onNewThread) { Text("گفتگوی جدید") }
            // Refresh is disabled while a load or send runs, so two reloads do not overlap.
            TextButton(onClick = onRefresh, enabled = !loading && !sending) { Text("بازخوانی") }
        }
        // One progress bar covers both loading and sending.
        if (loading || sending) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun SupportNewThreadForm(subject: String, onSubject: (String) -> Unit, enabled: Boolean, createdThread: SupportThread?) {
    // Once a send has made the pending thread its subject is fixed, so a retry keeps it.
    OutlinedTextField(
        value = createdThread?.subject ?: subject,
        onValueChange = { onSubject(it.take(120)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled && createdThread == null,
        label = { Text("موضوع") },
        singleLine = true
    )
}

@Composable
fun PelakShowroomPage(api: PelakApi, session: PelakSession) {
    val scope = rememberCoroutineScope()
    var profile by remember { mutableStateOf<ShowroomProfile?>(null) }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf("") }
    var retryCount by remember { mutableIntStateOf(0) }

    LaunchedEffect(retryCount) {
        loading = true
        try {
            // A null result becomes an empty ShowroomProfile, so the editor still opens for an
            // account without a showroom yet.
            profile = api.myShowroom(session) ?: ShowroomProfile()
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            // On failure profile stays as it was; if it is still null, the retry button below
            // appears.
            info = "دریافت مشخصات نمایشگاه ناموفق بود."
        } finally {
            loading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (loading || saving) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (info.isNotEmpty()) Text(info)
        val current = profile
        if (current == null && !loading) {
            // Clears the old message before bumping the counter, so a stale failure text does not
            // sit beside the new attempt.
            TextButton(onClick = { info = ""; retryCount++ }) {
                Text("تلاش دوباره")
            }
        }
        current?.let {
            // A rejected profile hides the editor entirely.
            if (it.status == "rejected") {
                Text("پروفایل نمایشگاه نیاز به بررسی پشتیبانی دارد.")
            } else {
                Text("با ذخیره، نام و شهر نمایشگاه و اطلاعات اختیاری وارد شده در پروفایل عمومی نمایش داده می‌شوند.")
                // Each edit copies the current profile with one field replaced and capped: name at
                // 100, city at 80, phone at 22 and bio at 700 characters.
                ShowroomField(it.name, { value -> profile = it.copy(name = value.take(100)) }, "نام نمایشگاه", !saving)
                ShowroomField(it.city, { value -> profile = it.copy(city = value.take(80)) }, "شهر", !saving)
                ShowroomField(it.phone, { value -> profile = it.copy(phone = value.take(22)) }, "شماره تماس عمومی (اختیاری)", !saving)
                OutlinedTextField(
                    value = it.bio,
                    onValueChange = { value -> profile = it.copy(bio = value.take(700)) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    label = { Text("درباره نمایشگاه") },
                    minLines = 3
                )
                Button(
                    enabled = !saving && it.name.trim().length >= 2 && it.city.trim().length >= 2,
                    onClick = {
                        if (!saving) {
                            saving = true
                            scope.launch {
                                try {
                                    // Sends the profile captured when this button was composed.
                                    // The fields are disabled while saving, so it cannot change
                                    // during the call.
                                    api.saveShowroom(session, it)
                                    info = "مشخصات نمایشگاه ذخیره شد."
                                } catch (err: CancellationException) {
                                    throw err
                                } catch (err: Exception) {
                                    // Shows the exception's own message when it has one, otherwise
                                    // a generic failure text.
                                    info = err.message ?: "ثبت ناموفق بود."
                                } finally {
                                    saving = false
                                }
                            }
                        }
                    }
                ) { Text("ذخیره مشخصات نمایشگاه") }
            }
        }
    }
}

@Composable
private fun ShowroomField(value: String, onValue: (String) -> Unit, label: String, enabled: Boolean) {
    // A single-line, full-width text field used for the short showroom fields.
    OutlinedTextField(value, onValue, modifier = Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) }, singleLine = true)
}

@Composable
fun PelakNewsPage() {
    var notes by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf(false) }
    var retryCount by remember { mutableIntStateOf(0) }

    LaunchedEffect(retryCount) {
        error = false
        try {
            // getJSONObject throws when the "android" object is missing, which lands in the catch
            // and shows the error text.
            val json = loadPelakRelease().getJSONObject("android")
            // optString returns an empty string for a missing key, and the filter drops blanks.
            // With only versionName present, notes is that single line with no trailing blank
            // lines.
            notes = listOf(json.optString("versionName"), json.optString("notes"))
                .filter { it.isNotBlank() }
                .joinToString("\n\n")
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            error = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("آخرین اطلاعیهٔ نسخهٔ اندروید", style = MaterialTheme.typography.titleMedium)
        // Order matters: error wins, null means still loading, and a blank result shows a
        // placeholder instead of an empty text.
        when {
            error -> Text("دریافت اطلاعیه انجام نشد.")
            notes == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
            else -> Text(notes?.ifBlank { "فعلاً اطلاعیه‌ای منتشر نشده است." } ?: "")
        }
        // The retry button is always shown and restarts the effect, which clears the error flag
        // first.
        TextButton(onClick = { retryCount++ }) { Text("تلاش دوباره") }
    }
}

@Composable
fun PelakInsightsPage(api: PelakApi, session: PelakSession) {
    var insights by remember { mutableStateOf<List<ListingInsight>?>(null) }
    var error by remember { mutableStateOf(false) }
    var retryCount by remember { mutableIntStateOf(0) }

    LaunchedEffect(retryCount) {
        error = false
        try {
            insights = api.listingInsights(session)
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            error = true
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { Text("آمار بازدید آگهی‌های من", style = MaterialTheme.typography.titleMedium) }
        val current = insights
        when {
            // The failure item carries its own retry button, which restarts the load effect.
            error -> item {
                Text("دریافت آمار انجام نشد.")
                TextButton(onClick = { retryCount++ }) { Text("تلاش دوباره") }
            }
            // Null means the first load has not finished; an empty list means it finished with no
            // listings.
            current == null -> item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            current.isEmpty() -> item { Text("هنوز آگهی‌ای برای نمایش آمار ندارید.") }
            else -> items(current, key = { it.id }) { ListingInsightRow(it) }
        }
    }
}

@Composable
private fun ListingInsightRow(insight: ListingInsight) {
    // A Persian (Iran) number format renders the counts with that locale's digits and grouping
    // separators.
    val number = NumberFormat.getNumberInstance(Locale("fa", "IR"))
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(insight.title, fontWeight = FontWeight.Bold)
            Text(ownerListingStatusLabel(insight.status, null, false), style = MaterialTheme.typography.bodySmall)
            // Each line joins three counts with middle dots: total views, today and the last seven
            // days.
            Text("بازدید: ${number.format(insight.total)} · امروز ${number.format(insight.today)} · هفت روز ${number.format(insight.week)}")
            Text("نشان‌شده: ${number.format(insight.favorites)} · خریدار: ${number.format(insight.buyers)} · پیام: ${number.format(insight.messages)}")
        }
    }
}

@Composable
fun PelakSafetyPage() {
    // A static, scrollable list with no state or network calls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("نکات خرید و فروش امن", style = MaterialTheme.typography.titleMedium)
        listOf(
            "پیش از دیدن خودرو و مدارک آن، هیچ بیعانه یا مبلغی واریز نکنید.",
            "خودرو را در روز و در مکانی عمومی ببینید و تنها نروید.",
            "شماره شاسی و موتور را با کارت و سند خودرو تطبیق دهید و استعلام خلافی و توقیف بگیرید.",
            "پیش از خرید، خودرو را به کارشناس فنی و بدنه بسپارید.",
            "معامله را با قولنامهٔ مکتوب یا در دفترخانهٔ رسمی نهایی کنید.",
            "کد تأیید، رمز عبور و اطلاعات کارت بانکی را به کسی ندهید؛ پلاک هرگز آن‌ها را نمی‌خواهد.",
            "آگهی مشکوک را با دکمهٔ گزارش در صفحهٔ آگهی خبر دهید.",
        ).forEach { Text("• $it") }
    }
}
