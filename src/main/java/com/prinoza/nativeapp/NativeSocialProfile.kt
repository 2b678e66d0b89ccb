/*
 * Builds a Compose screen where the signed-in user edits a display name, picks or removes an
 * avatar, pages through social activity and lifts blocks on other users. The composable creates
 * every piece of state as a MutableState and passes those holders to top-level handler functions,
 * which launch their network calls in the screen's coroutine scope. A shared busy flag is raised
 * synchronously before each launch, and every action button is disabled while it is up, so taps
 * cannot start overlapping requests. The initial load runs on entry and again whenever userId
 * changes, and ready gates name editing until the profile and block list have both arrived.
 */
package com.prinoza.nativeapp

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// The NativeSocialProfile screen keeps the profile state, starts the initial load, and lays out
// the name field, the avatar picker, the activity and blocked-user lists, and the avatar removal
// confirmation dialog.
@Composable
fun NativeSocialProfile(api: PelakApi, session: PelakSession, onListing: (Car) -> Unit) {
    val context = LocalContext.current
    // These holders are keyed on session.userId, so they start fresh for a different user;
    // removeConfirm, busy, ready and message below have no key and keep their values across a user
    // change.
    val name = remember(session.userId) { mutableStateOf("") }
    val blocks = remember(session.userId) { mutableStateOf(listOf<JSONObject>()) }
    val avatar = remember(session.userId) { mutableStateOf<String?>(null) }
    val canUpload = remember(session.userId) { mutableStateOf(false) }
    val activities = remember(session.userId) { mutableStateOf(listOf<JSONObject>()) }
    val loaded = remember(session.userId) { mutableStateOf(false) }
    val hasMore = remember(session.userId) { mutableStateOf(false) }
    val removeConfirm = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // GetContent opens the system content picker, and whatever uri it returns is handed straight
    // to onAvatarPicked together with the shared state.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onAvatarPicked(scope, busy, api, session, context, canUpload, avatar, message, uri)
    }
    // Runs once on first composition and again on each userId change, but load launches in the
    // remembered scope, so the request is not tied to this effect's own lifetime.
    LaunchedEffect(session.userId) {
        load(scope, busy, api, session, name, blocks, ready, message, canUpload, avatar)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("نام نمایشی شما در دیدگاه\u200cها نمایش داده می\u200cشود؛ ایمیل و شماره تماس نمایش داده نمی\u200cشوند.")
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Input is cut to its first 60 characters on every change, so pasting 80 characters keeps
        // only the first 60.
        OutlinedTextField(
            name.value, { name.value = it.take(60) }, Modifier.fillMaxWidth(),
            enabled = ready.value && !busy.value, label = { Text("نام نمایشی") }, singleLine = true,
        )
        Button(
            { saveName(scope, busy, api, session, name, canUpload, avatar, message) },
            enabled = ready.value && !busy.value && name.value.isNotBlank(),
        ) { Text("ذخیره نام") }
        if (message.value.isNotBlank()) Text(message.value)
        // The reload button is shown only until a load succeeds, which covers both the first fetch
        // and a failed one.
        if (!ready.value) {
            TextButton(
                { load(scope, busy, api, session, name, blocks, ready, message, canUpload, avatar) },
                enabled = !busy.value,
            ) { Text("بارگذاری دوباره") }
        }
        HorizontalDivider()
        Text("عکس پروفایل", fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            avatar.value?.let { AsyncImage(it, "عکس پروفایل", contentScale = ContentScale.Crop, modifier = Modifier.size(64.dp).clip(CircleShape)) }
            TextButton({ launcher.launch("image/*") }, enabled = canUpload.value && !busy.value) { Text("انتخاب عکس") }
            if (avatar.value != null) TextButton({ removeConfirm.value = true }, enabled = !busy.value) { Text("حذف عکس") }
        }
        if (!canUpload.value) Text("ابتدا نام نمایشی را ذخیره کن.", fontSize = 12.sp)
        HorizontalDivider()
        Text("فعالیت\u200cهای اجتماعی", fontWeight = FontWeight.Bold)
        OutlinedButton(
            { loadActivity(scope, busy, api, session, activities, hasMore, loaded, message) },
            enabled = !busy.value,
        ) { Text("فعالیت\u200cها") }
        // The empty-list text waits for loaded, so nothing is claimed before the first fetch has
        // answered.
        if (loaded.value && activities.value.isEmpty()) Text("فعالیتی ثبت نشده است.")
        activities.value.forEach { row ->
            val kind = row.optString("kind")
            // Unknown or missing kinds fall through to the generic label rather than failing.
            val text = when (kind) { "like" -> "دیدگاه را پسندید"; "reply" -> "پاسخ داد"; "comment" -> "دیدگاه ثبت کرد"; else -> "فعالیت جدید" }
            // Rows whose read_at is null are drawn in bold; the actor name falls back to a default
            // when the field is absent.
            Text("${row.optString("actor_name", "کاربر پلاک")} · $text", fontWeight = if (row.isNull("read_at")) FontWeight.Bold else FontWeight.Normal)
            TextButton(
                { openActivity(scope, busy, api, row, session, onListing, activities, message) },
                enabled = !busy.value,
            ) { Text(row.optString("listing_title", "مشاهده آگهی")) }
            HorizontalDivider()
        }
        // This call passes true as an extra last argument, which the first-page call above leaves
        // at its default.
        if (hasMore.value) TextButton({ loadActivity(scope, busy, api, session, activities, hasMore, loaded, message, true) }, enabled = !busy.value) { Text("فعالیت\u200cهای بیشتر") }
        Text("کاربران مسدودشده", fontWeight = FontWeight.Bold)
        // Like the activity list, the empty text depends on ready, so it does not show while the
        // first load is still running.
        if (ready.value && blocks.value.isEmpty()) Text("کاربری مسدود نشده است.")
        blocks.value.forEach { row ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(row.optString("display_name", "کاربر پلاک"), Modifier.weight(1f))
                TextButton(
                    { unblock(scope, busy, api, row, session, blocks, message) },
                    enabled = !busy.value,
                ) { Text("رفع انسداد") }
            }
        }
    }
    if (removeConfirm.value) {
        AlertDialog(
            onDismissRequest = { removeConfirm.value = false },
            title = { Text("حذف عکس پروفایل") },
            text = { Text("آیا مطمئن هستید؟") },
            confirmButton = {
                TextButton({
                    // The dialog closes on every confirm tap, so a tap while busy only dismisses
                    // it without starting a removal.
                    removeConfirm.value = false
                    if (!busy.value) {
                        // Busy is raised synchronously, before the coroutine starts, so every
                        // button gated on busy is disabled right away and a second tap cannot
                        // start a second removal. deleteAndRefreshAvatar receives busy along with the other
                        // state.
                        busy.value = true
                        scope.launch { deleteAndRefreshAvatar(api, session, canUpload, avatar, message, busy) }
                    }
                }) { Text("حذف") }
            },
            dismissButton = { TextButton({ removeConfirm.value = false }) { Text("انصراف") } },
        )
    }
}

// Profile loading routine and click handlers of the social profile screen.

private fun load(scope: CoroutineScope, loading: MutableState<Boolean>, api: PelakApi, session: PelakSession, name: MutableState<String>, blocks: MutableState<List<JSONObject>>, ready: MutableState<Boolean>, message: MutableState<String>, canUpload: MutableState<Boolean>, avatar: MutableState<String?>) {
    // Guards against overlapping loads: a second call while one is running returns without
    // touching any state.
    if (loading.value) return
    // Set before launch so the reload and other buttons are disabled in the same frame as the tap.
    loading.value = true
    scope.launch {
        try {
            val profile = api.social("my_profile", session = session)
            // The safe cast means a profile that is not a JSON object yields an empty name instead
            // of an error.
            name.value = (profile as? JSONObject)?.optString("display_name") ?: ""
            // The hard cast throws if my_blocks is not an array; the generic catch below then
            // reports failure and ready stays false.
            blocks.value = (api.social("my_blocks", session = session) as JSONArray).objects()
            // ready is set only after both calls have succeeded, and message is cleared so an
            // earlier error text disappears.
            ready.value = true
            message.value = ""
            // Runs after ready is set, so a failure here still shows the error message while name
            // editing stays enabled.
            refreshAvatar(api, session, canUpload, avatar)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope, for example when the screen leaves
            // composition, is not reported as a load error.
            throw e
        } catch (e: Exception) {
            message.value = "\u062f\u0631\u06cc\u0627\u0641\u062a \u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f."
        } finally {
            // Cleared in every outcome, including cancellation, so the screen never stays locked
            // after a load.
            loading.value = false
        }
    }
}

/**
 * Unlike load, there is no early return here; the disabled button is what keeps a second save from
 * starting.
 */
private fun saveName(scope: CoroutineScope, loading: MutableState<Boolean>, api: PelakApi, session: PelakSession, name: MutableState<String>, canUpload: MutableState<Boolean>, avatar: MutableState<String?>, message: MutableState<String>) {
    loading.value = true
    // loading is passed on to nativeSocialProfileSave, and nothing in this function lowers it
    // again.
    scope.launch { nativeSocialProfileSave(api, session, name, canUpload, avatar, message, loading) }
}

/**
 * Like saveName, this raises loading synchronously and leaves lowering it to markListingRead,
 * which receives it.
 */
private fun openActivity(scope: CoroutineScope, loading: MutableState<Boolean>, api: PelakApi, target: JSONObject, session: PelakSession, onCarSelected: (Car) -> Unit, activities: MutableState<List<JSONObject>>, message: MutableState<String>) {
    loading.value = true
    scope.launch { markListingRead(api, target, session, onCarSelected, activities, message, loading) }
}

/**
 * unblockSocialUser receives the row to unblock, the block list holder and loading, the same
 * pattern as the other handlers.
 */
private fun unblock(scope: CoroutineScope, loading: MutableState<Boolean>, api: PelakApi, target: JSONObject, session: PelakSession, blocks: MutableState<List<JSONObject>>, message: MutableState<String>) {
    loading.value = true
    scope.launch { unblockSocialUser(api, target, session, blocks, message, loading) }
}

/**
 * Writing the holder's value makes composables that read replyTarget recompose with the new
 * object.
 */
private fun setReplyTarget(replyTarget: MutableState<JSONObject>, value: JSONObject) {
    replyTarget.value = value
}
