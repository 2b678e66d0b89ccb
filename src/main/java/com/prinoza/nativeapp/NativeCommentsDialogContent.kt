/*
 * Renders the comments sheet for one car listing in Compose. It shows a header with a close
 * button, a paged list of comments or of one comment's replies, load and mutation messages, and a
 * composer at the bottom. Every piece of screen state lives in holders passed in by the caller, so
 * the writes made here go straight back to that caller. Loading more pages calls PelakApi
 * directly, while posting builds a JSON body and hands it, with the state holders, to
 * nativeCommentsDialogRequest. Most controls are disabled while busy or loading is true, and
 * signed-out users who reply, report or post are sent to login after the sheet closes.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The class keeps no state of its own; each constructor value is either a caller-owned state
 * holder, a callback, the listing, or a colour used for text and icons.
 */
internal class NativeCommentsDialogContent(private val parentState: MutableState<JSONObject?>, private val replyState: MutableState<JSONObject?>, private val rowsState: MutableState<List<JSONObject>>, private val state: NativeSocialState, private val loadingState: MutableState<Boolean>, private val session: PelakSession?, private val onClose: () -> Unit, private val onLogin: () -> Unit, private val mutationMessageState: MutableState<String>, private val scope: CoroutineScope, private val bodyState: MutableState<String>, private val car: Car, private val muted: Color, private val retryState: MutableIntState, private val navy: Color, private val busyState: MutableState<Boolean>, private val loadedState: MutableState<Boolean>, private val moreState: MutableState<Boolean>, private val messageState: MutableState<String>, private val moderationState: MutableState<Pair<JSONObject, String>?>) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Delegated locals read and write the holders directly, and reading them during
        // composition makes the sheet recompose when any of them changes. mutationMessage and busy
        // are only read in this method.
        var parent by parentState
        var reply by replyState
        var rows by rowsState
        var loading by loadingState
        val mutationMessage by mutationMessageState
        var body by bodyState
        var retry by retryState
        val busy by busyState
        var loaded by loadedState
        var more by moreState
        var message by messageState
        var moderation by moderationState
        // The sheet takes 88% of the available height, and imePadding keeps the composer above the
        // soft keyboard.
        Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(0.88f)
                            .padding(horizontal = 12.dp)
                            .imePadding(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Text("دیدگاه‌ها", modifier = Modifier.weight(1f), color = navy, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "بستن", tint = navy) }
                        }
                        HorizontalDivider(color = ListingLine)
                        // Going back to all comments clears both parent and reply, so any reply
                        // target chosen inside the thread is dropped with it.
                        if (parent != null) TextButton(onClick = { parent = null; reply = null }, enabled = !busy && !loading) { Text("بازگشت به همه دیدگاه‌ها") }
                        if (busy || loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(vertical = 12.dp)) {
                            // The empty notice waits for loaded, so an empty list is not reported
                            // as "no comments" before the first load has finished.
                            if (loaded && rows.isEmpty()) item { Text("هنوز دیدگاهی ثبت نشده است.", color = muted, fontSize = 13.sp) }
                            // Items are keyed by comment id, which is the same id the paging code
                            // uses to drop duplicates.
                            items(rows, key = { it.optString("id") }) { comment ->
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    Text(comment.optString("display_name"), color = navy, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                    Text(comment.optString("body"), color = navy, fontSize = 14.sp)
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Without a session the sheet closes before onLogin runs;
                                        // with one, the comment becomes the reply target shown
                                        // above the composer.
                                        TextButton(onClick = { if (session == null) { onClose(); onLogin() } else { reply = comment } }, enabled = !busy && !loading) { Text("پاسخ", color = muted, fontSize = 12.sp) }
                                        // Reporting only stores the comment paired with "report"
                                        // in moderationState, and whatever observes that holder
                                        // carries it out.
                                        TextButton(onClick = { if (session == null) { onClose(); onLogin() } else { moderation = comment to "report" } }, enabled = !busy && !loading) { Text("گزارش", color = muted, fontSize = 12.sp) }
                                        // Opening a comment as parent reloads the sheet with its replies.
                                        if (parent == null) TextButton(onClick = { parent = comment; reply = null }, enabled = !busy && !loading) { Text("پاسخ‌ها", color = muted, fontSize = 12.sp) }
                                        // The comment menu holds the owner's block and delete.
                                        val menu = remember(comment) { mutableStateOf(false) }
                                        Box {
                                            IconButton(onClick = { menu.value = true }, enabled = !busy && !loading) { Icon(Icons.Default.MoreVert, contentDescription = "بیشتر", tint = muted) }
                                            // The menu builder gets this comment's own expanded
                                            // flag and is invoked with the DropdownMenu's
                                            // ColumnScope as receiver, the same pattern this class
                                            // uses through invoke.
                                            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) { NativeCommentsMenuContent(menu, comment, state, car, moderationState)(this) }
                                        }
                                    }
                                }
                            }
                            // The button stays only while the last fetched page was non-empty.
                            if (more) item {
                                // On success the page is appended and duplicates by id are
                                // dropped, with the first copy kept. For example, 20 shown rows
                                // plus a page of 20 where 2 are already shown gives 38 rows. On
                                // failure the rows stay as they were and the error text appears
                                // with a retry button.
                                Button(onClick = {
                                    scope.launch {
                                        // Setting loading first disables the buttons and shows the
                                        // progress bar while the page is fetched.
                                        loading = true
                                        // The next page starts at the count already shown and
                                        // stays inside the open thread; a null parentId asks for
                                        // top-level comments. Without a session the result is an
                                        // empty list, which ends paging.
                                        runCatching { PelakApi.run { session?.loadSocialComments(car.id, offset = rows.size, parentId = parent?.optString("id")) ?: emptyList() } }
                                            .onSuccess { rows = (rows + it).distinctBy { row -> row.optString("id") }; more = it.isNotEmpty(); loaded = true; message = "" }
                                            .onFailure { message = "خطا در بارگذاری بیشتر." }
                                        // runCatching absorbs any throwable, so loading is reset
                                        // after success and failure alike.
                                        loading = false
                                    }
                                }, modifier = Modifier.fillMaxWidth(), enabled = !busy && !loading, shape = RoundedCornerShape(16.dp)) { Text("نمایش دیدگاه‌های بیشتر") }
                            }
                        }
                        // Retry only increments the counter in retryState; the sheet starts no
                        // request from it here.
                        if (message.isNotBlank()) { Text(message, color = muted, fontSize = 12.sp); TextButton(onClick = { retry++ }, enabled = !busy && !loading) { Text("تلاش دوباره") } }
                        // Post and moderation results use their own message, which has no retry
                        // button.
                        if (mutationMessage.isNotBlank()) Text(mutationMessage, color = muted, fontSize = 12.sp)
                        HorizontalDivider(color = ListingLine)
                        if (reply != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            Text("پاسخ به ${reply?.optString("display_name")}", fontSize = 12.sp, modifier = Modifier.weight(1f))
                            // Inside a thread the cancel button is hidden; clearing reply there
                            // would still send the post to the thread's parent through the
                            // reply_to_id fallback.
                            if (parent == null) TextButton(onClick = { reply = null }) { Text("انصراف") }
                        }
                        // Signed-out users get a login button in place of the composer, and it
                        // also closes the sheet first.
                        if (session == null) Button(onClick = { onClose(); onLogin() }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) { Text("ورود برای ثبت دیدگاه") } else Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            // Input is cut to 500 characters, so pasting 600 keeps only the first
                            // 500. The field grows to three lines and then scrolls.
                            OutlinedTextField(value = body, onValueChange = { body = it.take(500) }, modifier = Modifier.weight(1f), placeholder = { Text("دیدگاه خود را بنویسید...") }, maxLines = 3, shape = RoundedCornerShape(22.dp))
                            // reply_to_id takes the reply target's id, then the open thread's id,
                            // and otherwise JSON null for a top-level comment. The body is
                            // trimmed, and the button stays disabled for whitespace-only text or
                            // when state.enabled is false.
                            TextButton(onClick = {
                                val json = JSONObject().put("listing_id", car.id).put("body", body.trim()).put("reply_to_id", reply?.optString("id") ?: parent?.optString("id") ?: JSONObject.NULL).put("public_confirmed", true)
                                nativeCommentsDialogRequest(session, onClose, onLogin, state, scope, busyState, loadingState, mutationMessageState, car, bodyState, replyState, parentState, rowsState, moreState, loadedState, messageState, "post", json, true)
                            }, enabled = !busy && !loading && state.enabled && body.isNotBlank()) { Text("ارسال", color = navy) }
                        }
                }
    }
}
