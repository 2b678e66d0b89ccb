/*
 * Builds the social features for a car listing: a stats bar with voting, a bottom-sheet comments
 * dialog with paging, posting and moderation, and helpers for avatar upload and an activity inbox.
 * State lives in Compose MutableState holders that the composables create and pass explicitly to
 * plain functions. Those functions set a busy flag before launching a coroutine on the caller's
 * scope and clear it in finally, so repeated taps are ignored while a request runs. Server calls
 * go through NativeSocialState.call/refresh or PelakApi.socialProfile and return org.json values.
 * Loaded pages are merged by id, and a page of exactly 20 entries marks that more may follow.
 */
package com.prinoza.nativeapp

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Draws nothing unless listingStatus is exactly "published". Counts come from state.stats for this
 * car and stay null until the first refresh fills them. Taps are handled by nativeSocialBarVote,
 * which shares the voting and error holders remembered here.
 */
@Composable
fun NativeSocialBar(
    state: NativeSocialState,
    car: Car,
    session: PelakSession?,
    onLogin: () -> Unit,
    onCommentsClick: () -> Unit,
    onShare: (() -> Unit)? = null,
    onFavoriteClick: (() -> Unit)? = null,
    isFavorite: Boolean = false,
    busy: Boolean = false,
    onReport: (() -> Unit)? = null,
    showBadge: Boolean = false,
    showCount: Boolean = false,
) {
    // The return comes before any remember call, so an unpublished listing creates no coroutine
    // scope, no holders and no refresh effect.
    if (car.listingStatus != "published") return
    val scope = rememberCoroutineScope()
    // Both holders are keyed on car.id, so moving to another listing resets an in-flight vote flag
    // and any shown error.
    val voting = remember(car.id) { mutableStateOf(false) }
    val error = remember(car.id) { mutableStateOf(false) }
    var hasError by error
    // Stays null until a refresh succeeds; while it is null, vote taps are ignored.
    val stats = state.stats[car.id]

    // Reload the stats whenever the listing, the enabled flag or the signed-in user changes.
    LaunchedEffect(state, state.enabled, car.id, session?.userId) {
        // When the feature is disabled nothing is fetched, and hasError keeps whatever value it
        // had.
        if (!state.enabled) return@LaunchedEffect
        try {
            state.refresh(car.id, session)
            hasError = false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            hasError = true
        }
    }

    // Forces left-to-right layout for the bar content only, whatever direction the surrounding
    // screen uses.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        NativeSocialBarContent(stats, state, session, onLogin, voting, scope, car, error, onCommentsClick, onShare, onFavoriteClick, isFavorite, busy)
    }

    // Shown only after a failed refresh; it runs the same refresh-and-clear logic as the effect
    // above, but on the composable's own scope.
    if (hasError) {
        TextButton(onClick = {
            scope.launch {
                if (!state.enabled) return@launch
                try {
                    state.refresh(car.id, session)
                    hasError = false
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    hasError = true
                }
            }
        }) {
            Text("ثحتاط ؛ أ§أ¹جأ¸ أâ‚¬أ™ ©©تؤأآ©n")
        }
    }
}

// The bar's vote, lifted out of NativeSocialBar with the bar's busy and error holders.
internal fun nativeSocialBarVote(session: PelakSession?, onLogin: () -> Unit, stats: JSONObject?, scope: CoroutineScope, voting: MutableState<Boolean>, state: NativeSocialState, car: Car, error: MutableState<Boolean>, vote: Int) {
    // Delegated properties over the caller's holders, so writes here recompose the bar that owns
    // them.
    var busy by voting
    var hasError by error
    // With no session the user is sent to login instead of voting.
    if (session == null) return onLogin()
    // Taps are dropped while a vote is in flight, before stats have loaded, and on the owner's own
    // listing.
    if (busy || stats == null || stats.optBoolean("is_owner")) return

    // Set synchronously before launch, so a second tap in the same frame already sees busy and
    // returns.
    busy = true
    scope.launch {
        // Example: if my_vote is 1 and the tapped vote is 1, the request sends 0; tapping -1
        // instead sends -1. The stats are then reloaded, so the new my_vote and counts come from
        // the server rather than being guessed locally.
        try {
            // Casting the same vote again clears it.
            state.call("vote", JSONObject().put("listing_id", car.id).put("vote", if (stats.optInt("my_vote") == vote) 0 else vote), session)
            state.refresh(car.id, session)
            hasError = false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            hasError = true
        } finally {
            // Runs on success, failure and cancellation, so the bar can never stay locked after a
            // request ends.
            busy = false
        }
    }
}

/**
 * optJSONObject yields null for entries that are not objects, and mapNotNull drops them; an empty
 * array gives an empty list.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeCommentsDialog(state: NativeSocialState, car: Car, session: PelakSession?, onLogin: () -> Unit, onClose: () -> Unit) {
    // The effect below loads the first page into these holders. NativeCommentsDialogContent
    // receives every holder to draw and mutate the sheet, and a non-null moderation pair opens a
    // confirmation dialog on top of it.
    val scope = rememberCoroutineScope()
    // Keyed on car.id, so opening another car drops the previous car's rows, thread, draft and
    // retry counter instead of showing them under the new car.
    val rows = remember(car.id) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val parent = remember(car.id) { mutableStateOf<JSONObject?>(null) }
    val replyTo = remember(car.id) { mutableStateOf<JSONObject?>(null) }
    val draft = remember(car.id) { mutableStateOf("") }
    // These holders are not keyed on car.id. The reload effect resets loaded, more and message
    // itself at the start of each run.
    val sending = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    // Incrementing this counter is the way to force a reload, because it is one of the effect's
    // keys.
    val retry = remember(car.id) { mutableIntStateOf(0) }
    val loading = remember(car.id) { mutableStateOf(true) }
    val mutationMessage = remember(car.id) { mutableStateOf("") }
    val more = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Holds the target comment and an action name such as "report"; while it is non-null, the
    // confirmation dialog is shown.
    val moderation = remember { mutableStateOf<Pair<JSONObject, String>?>(null) }
    // Reloads the first page whenever the car, the opened thread or the retry counter changes.
    LaunchedEffect(car.id, parent.value?.optString("id"), retry.intValue) {
        loading.value = true
        // Rows are cleared before the request, so a failure shows the error message over an empty
        // list rather than stale rows.
        rows.value = emptyList()
        loaded.value = false
        more.value = false
        message.value = ""
        try {
            // enabled is checked again after activate, and the unavailable message is shown if the
            // feature is still off.
            if (!state.enabled) {
                state.activate()
            }
            if (state.enabled) {
                nativeCommentsDialogReadPage(car, state, session, parent, rows, more, loaded, message)
            } else {
                message.value = "\u062f\u06cc\u062f\u06af\u0627\u0647\u200c\u0647\u0627 \u0641\u0639\u0644\u0627\u064b \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a\u0646\u062f."
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            message.value = "\u062f\u0631\u06cc\u0627\u0641\u062a \u062f\u06cc\u062f\u06af\u0627\u0647\u200c\u0647\u0627 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f."
        } finally {
            loading.value = false
        }
    }
    // With skipPartiallyExpanded the sheet opens straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val sheetColor = Color(0xFF10233F)
    val mutedColor = Color(0xFF52647A)
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = Color.White,
        contentColor = sheetColor,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // The value returned by NativeCommentsDialogContent is invoked as the sheet body, with all
        // holders and the shared scope passed in.
        with(NativeCommentsDialogContent(parent, replyTo, rows, state, loading, session, onClose, onLogin, mutationMessage, scope, draft, car, mutedColor, retry, sheetColor, sending, loaded, more, message, moderation)) { invoke() }
    }
    // Dismissing the dialog clears the pair, which hides it again.
    moderation.value?.let { (target, action) ->
        val reasonState = remember(target, action) { mutableStateOf("spam") }
        var reason by reasonState
        AlertDialog(
            onDismissRequest = { moderation.value = null },
            // Sends the action with its reason through the comments request.
            confirmButton = { NativeCommentsSubmitButton(target, action, reasonState, session, onClose, onLogin, loading, state, mutationMessage, scope, draft, replyTo, car, parent, rows, moderation, sending, more, loaded, message)() },
            dismissButton = {
                TextButton(onClick = { moderation.value = null }) { Text("انصراف") }
            },
            title = {
                Text(
                    if (action == "report") "\u06af\u0632\u0627\u0631\u0634 \u062f\u06cc\u062f\u06af\u0627\u0647"
                    else "\u062a\u0623\u06cc\u06cc\u062f \u0639\u0645\u0644\u06cc\u0627\u062a"
                )
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Only reports offer a reason list; every other action gets a plain
                    // confirmation text, though reasonState is passed to the submit button either
                    // way.
                    if (action == "report") {
                        listOf(
                            "spam" to "\u0647\u0631\u0632\u0646\u0627\u0645\u0647",
                            "abuse" to "\u062a\u0648\u0647\u06cc\u0646",
                            "fraud" to "\u06a9\u0644\u0627\u0647\u0628\u0631\u062f\u0627\u0631\u06cc",
                            "threat" to "\u062a\u0647\u062f\u06cc\u062f",
                            "privacy" to "\u062d\u0631\u06cc\u0645 \u062e\u0635\u0648\u0635\u06cc",
                            "off_topic" to "\u0646\u0627\u0645\u0631\u062a\u0628\u0637",
                            "other" to "\u0633\u0627\u06cc\u0631"
                        ).forEach { (key, label) ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Selecting a row writes into reasonState, which the confirm
                                // button reads when it submits.
                                RadioButton(selected = reason == key, onClick = { reason = key })
                                Text(label)
                            }
                        }
                    } else {
                        Text("\u0627\u06cc\u0646 \u0627\u0642\u062f\u0627\u0645 \u0631\u0627 \u062a\u0623\u06cc\u06cc\u062f \u0645\u06cc\u200c\u06a9\u0646\u06cc\u061f")
                    }
                }
            }
        )
    }
}

/**
 * Thin read and write accessors over the dialog holders; nativeCommentsDialogReadPage goes through
 * them.
 */
private fun nativeCommentsDialogRows(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun setNativeCommentsDialogRows(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

private fun nativeCommentsDialogParent(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun nativeCommentsDialogReplyTo(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun nativeCommentsDialogDraft(state: MutableState<String>): String = state.value

private fun nativeCommentsDialogSending(state: MutableState<Boolean>): Boolean = state.value

private fun setNativeCommentsDialogSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nativeCommentsDialogLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun setNativeCommentsDialogLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nativeCommentsDialogRetry(state: MutableIntState): Int = state.intValue

private fun nativeCommentsDialogLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setNativeCommentsDialogLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nativeCommentsDialogMutationMessage(state: MutableState<String>): String = state.value

private fun nativeCommentsDialogMore(state: MutableState<Boolean>): Boolean = state.value

private fun setNativeCommentsDialogMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nativeCommentsDialogMessage(state: MutableState<String>): String = state.value

private fun setNativeCommentsDialogMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun nativeCommentsDialogModeration(state: MutableState<Pair<JSONObject, String>?>): Pair<JSONObject, String>? = state.value

// Loads a page of comments for the listing (or replies to the selected parent);
// with append set, continues after the last loaded comment and merges without duplicates.
private suspend fun nativeCommentsDialogReadPage(car: Car, state: NativeSocialState, session: PelakSession?, parentState: MutableState<JSONObject?>, comments: MutableState<List<JSONObject>>, hasMore: MutableState<Boolean>, loaded: MutableState<Boolean>, message: MutableState<String>, append: Boolean = false) {
    // With no thread open, parent_id is sent as an explicit JSON null, so the key is present
    // rather than omitted.
    val params = JSONObject().put("listing_id", car.id).put("parent_id", nativeCommentsDialogParent(parentState)?.optString("id") ?: JSONObject.NULL)
    // The cursor is the last row's created_at and id. With no rows loaded, no cursor is sent, so
    // an append fetches the first page again and distinctBy drops the repeats.
    if (append) {
        nativeCommentsDialogRows(comments).lastOrNull()?.let {
            params.put("before", it.optString("created_at")).put("before_id", it.optString("id"))
        }
    }
    // The cast throws if the response is not an array, and callers treat that like any other
    // failure.
    val fresh = state.call("comments", params, session) as JSONArray
    // Rows without an id are dropped because the id is the merge key.
    val incoming = fresh.objects().filter { it.optString("id").isNotBlank() }
    // distinctBy keeps the first occurrence, so already loaded rows win over re-fetched copies.
    // Example: rows [a, b] plus incoming [b, c] gives [a, b, c] with the old b kept.
    val merged = (if (append) nativeCommentsDialogRows(comments) + incoming else incoming)
        .distinctBy { it.optString("id") }
    setNativeCommentsDialogRows(comments, merged)
    // Counted after the blank-id filter: 20 rows means more may follow, while 19 means the end. If
    // the last page happens to hold exactly 20, the next load returns nothing and sets this to
    // false.
    setNativeCommentsDialogMore(hasMore, incoming.size == 20)
    setNativeCommentsDialogLoaded(loaded, true)
    setNativeCommentsDialogMessage(message, "")
}

/**
 * Runs one comment mutation and then reloads the comments and the listing's stats. Busy guards
 * against overlapping calls and is cleared in finally on every path.
 */
internal fun nativeCommentsDialogRequest(session: PelakSession?, onNoSession: () -> Unit, onDone: () -> Unit, state: NativeSocialState, scope: CoroutineScope, busy: MutableState<Boolean>, loadingMore: MutableState<Boolean>, mutationMessage: MutableState<String>, car: Car, body: MutableState<String>, reply: MutableState<JSONObject?>, parent: MutableState<JSONObject?>, rows: MutableState<List<JSONObject>>, more: MutableState<Boolean>, loaded: MutableState<Boolean>, message: MutableState<String>, action: String, payload: JSONObject = JSONObject(), requireSession: Boolean = true) {
    // The session is only required when requireSession is set; without it, onNoSession runs first
    // and then onDone.
    if (requireSession && session == null) {
        onNoSession()
        onDone()
        return
    }
    // Dropped without any message while a mutation or page load is running, or while the feature
    // is disabled.
    if (busy.value || loadingMore.value || !state.enabled) return
    busy.value = true
    mutationMessage.value = ""
    scope.launch {
        try {
            state.call(action, payload, session)
            // Only a successful post clears the draft and the reply target, so a failed post keeps
            // the typed text.
            if (action == "post") {
                body.value = ""
                reply.value = null
            }
            mutationMessage.value = if (action == "report") "گزارش ثبت شد." else ""
            // The action already succeeded; a failed reload only reports a refresh error.
            try {
                // Reloads the first page without append, so rows paged in beyond page one are
                // replaced by the fresh first page.
                nativeCommentsDialogReadPage(car, state, session, parent, rows, more, loaded, message)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                message.value = "عملیات ثبت شد؛ تازه‌سازی دیدگاه‌ها ناموفق بود."
                // return@launch skips the stats refresh, and the finally block still clears busy.
                return@launch
            }
            try {
                // Reloads the listing's stats in state after the comments.
                state.refresh(car.id, session)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                message.value = "عملیات ثبت شد؛ تازه‌سازی دیدگاه‌ها ناموفق بود."
                return@launch
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // Reached only when the action call itself fails; reload failures were already handled
            // above with their own message.
            mutationMessage.value = "عملیات ناموفق بود. اتصال یا نام نمایشی پروفایل را بررسی کن."
        } finally {
            busy.value = false
        }
    }
}

/**
 * Appends the next page after the last loaded row. A failure keeps the existing rows and only sets
 * the message.
 */
internal fun nativeCommentsDialogLoadMore(scope: CoroutineScope, busy: MutableState<Boolean>, loadingMore: MutableState<Boolean>, car: Car, state: NativeSocialState, session: PelakSession?, parent: MutableState<JSONObject?>, rows: MutableState<List<JSONObject>>, more: MutableState<Boolean>, loaded: MutableState<Boolean>, message: MutableState<String>) {
    // Shares the guard with nativeCommentsDialogRequest, so paging and mutations cannot run at the
    // same time through the same holders.
    if (busy.value || loadingMore.value) return
    busy.value = true
    scope.launch {
        try {
            nativeCommentsDialogReadPage(car, state, session, parent, rows, more, loaded, message, true)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            message.value = "دریافت دیدگاه‌های بیشتر ناموفق بود."
        } finally {
            busy.value = false
        }
    }
}

private fun stateString(state: MutableState<String>): String = state.value

/**
 * Reads the picked image, uploads it as Base64 under avatar_save, and then reloads the avatar
 * state. Any failure, including an unreadable uri, ends up as text in the refreshing holder.
 */
private suspend fun uploadAvatar(
    api: PelakApi,
    session: PelakSession,
    context: Context,
    uri: Uri,
    avatarUrl: MutableState<String?>,
    hasUpload: MutableState<Boolean>,
    refreshing: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Reading runs on the IO dispatcher. A null stream throws ApiException, which the catch
        // below turns into the shown error.
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw ApiException(AppText.selectedImageReadFailed)
        }
        // NO_WRAP keeps the Base64 on one line. The MIME type falls back to image/jpeg when it is
        // null or blank, and its parameters are cut off, so "image/png; x=y" is sent as
        // "image/png".
        val request = JSONObject().put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)).put("mime_type", context.contentResolver.getType(uri).orEmpty().ifBlank { "image/jpeg" }.substringBefore(';')).put("filename", "avatar")
        api.socialProfile("avatar_save", request, session)
        refreshAvatar(api, session, hasUpload, avatarUrl)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // An exception without a message shows the generic avatar failure text instead.
        setError(refreshing, error.message.orEmpty().ifBlank { AppText.avatarSaveFailed })
    } finally {
        setBusy(busy, false)
    }
}

internal fun readAction(state: MutableState<String?>): String? {
    return state.value
}

private fun readAvatarUrl(state: MutableState<String>): String {
    return state.value
}

private fun setAvatarUrl(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readHasUpload(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setHasUpload(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readMessages(state: MutableState<List<JSONObject>>): List<JSONObject> {
    return state.value
}

private fun readMessage(state: MutableState<String>): String {
    return state.value
}

private fun setMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setError(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readCurrentActivities(state: MutableState<List<JSONObject>>): List<JSONObject> {
    return state.value
}

private fun setActivities(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

private fun readActivityReady(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setActivityReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readActivityMore(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setActivityMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRefreshing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoaded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal suspend fun refreshAvatar(api: PelakApi, session: PelakSession, hasUpload: MutableState<Boolean>, avatarUrl: MutableState<String?>) {
    // The cast throws if the server returns anything other than an object, and the failure
    // propagates to the caller.
    val avatar = api.socialProfile("avatar", session = session) as JSONObject
    // The server may report a missing upload path as blank or as the text "null".
    setHasUpload(hasUpload, avatar.optString("upload_path").takeIf { it.isNotBlank() && it != "null" } != null)
    // The URL is built by PelakApi from the stored path and version rather than taken directly
    // from the response.
    setAvatarUrl(avatarUrl, api.socialAvatarUrl(avatar.optString("avatar_path"), avatar.optString("version")))
}

internal fun onAvatarPicked(scope: CoroutineScope, busy: MutableState<Boolean>, api: PelakApi, session: PelakSession, context: Context, hasUpload: MutableState<Boolean>, avatarUrl: MutableState<String?>, refreshing: MutableState<String>, uri: Uri?) {
    // A null uri is ignored, as is any pick while busy. Busy is set before launch, so a second
    // pick in the meantime is dropped.
    if (uri != null && !readBusy(busy)) { setBusy(busy, true); scope.launch { uploadSocialAvatar(api, session, context, uri, hasUpload, avatarUrl, refreshing, busy) } }
}

/**
 * Loads one page of inbox entries, replacing the list or appending to it, and is guarded by the
 * shared busy flag.
 */
internal fun loadActivity(scope: CoroutineScope, busy: MutableState<Boolean>, api: PelakApi, session: PelakSession, activities: MutableState<List<JSONObject>>, activityMore: MutableState<Boolean>, activityReady: MutableState<Boolean>, message: MutableState<String>, append: Boolean = false) {
    if (readBusy(busy)) return
    setBusy(busy, true)
    scope.launch {
        try {
            // When appending, the cursor is the last entry's notification_id; for a first page or
            // an empty list, an explicit JSON null is sent.
            val body = JSONObject().put("before", if (append) { readCurrentActivities(activities).lastOrNull()?.optString("notification_id") ?: JSONObject.NULL } else JSONObject.NULL)
            val loaded = (api.socialProfile("inbox", body, session) as JSONArray).objects()
            // When appending, duplicates are removed by notification_id, and the copy already in
            // the list wins.
            setActivities(activities, if (append) (readCurrentActivities(activities) + loaded).distinctBy { item -> item.optString("notification_id") } else loaded)
            // A full page of 20 means more entries may follow.
            setActivityMore(activityMore, loaded.size == 20)
            setActivityReady(activityReady, true)
            setMessage(message, "")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure keeps the current list and readiness, and only sets the message.
            setMessage(message, "دریافت فعالیت\u200cها ناموفق بود.")
        } finally {
            setBusy(busy, false)
        }
    }
}
