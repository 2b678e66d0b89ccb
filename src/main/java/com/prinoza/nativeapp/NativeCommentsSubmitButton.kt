/*
 * Confirms a pending moderation action on one comment. The button's tap clears the shared
 * moderation pair and builds the request body from the comment and the typed reason. It then
 * passes that body, the action and all of the dialog's states to nativeCommentsDialogRequest,
 * which receives the session, the login and close callbacks and the list states. The class holds
 * no logic beyond caching the click lambda.
 */
package com.prinoza.nativeapp

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Confirm button for a moderation action. action is report, owner_block or owner_hide, as the
 * comment menu sets it.
 */
class NativeCommentsSubmitButton(
    private val c: JSONObject,
    private val action: String,
    private val reason: MutableState<String>,
    private val session: PelakSession?,
    private val onClose: () -> Unit,
    private val onLogin: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val state: NativeSocialState,
    private val mutationMessage: MutableState<String>,
    private val scope: CoroutineScope,
    private val body: MutableState<String>,
    private val reply: MutableState<JSONObject?>,
    private val car: Car,
    private val parent: MutableState<JSONObject?>,
    private val rows: MutableState<List<JSONObject>>,
    private val moderation: MutableState<Pair<JSONObject, String>?>,
    private val busy: MutableState<Boolean>,
    private val more: MutableState<Boolean>,
    private val loaded: MutableState<Boolean>,
    private val message: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The lambda is rebuilt only when one of these fifteen keys changes. moderation, busy,
        // more, loaded and message are not keys, so the cached lambda keeps the state objects it
        // first captured.
        val onClick = remember(c, action, reason, session, onClose, onLogin, loading, state, mutationMessage, scope, body, reply, car, parent, rows) {
            // For a comment whose id is "42", a report with reason "spam" sends
            // {"comment_id":"42","reason":"spam"} and owner_block sends
            // {"comment_id":"42","block":true}. reason is read at tap time, so the latest typed
            // text is what goes out.
            moderationClick(c, action, reason, session, onClose, onLogin, loading, state, mutationMessage, scope, body, reply, car, parent, rows, moderation, busy, more, loaded, message)
        }
        TextButton(onClick) { Text("تایید") }
    }
}

/**
 * Clears moderation before sending. The payload is always comment_id. Report adds reason,
 * owner_block adds block=true, and owner_hide sends comment_id alone. action goes to request
 * unchanged.
 */
private fun moderationClick(c: JSONObject, action: String, reason: MutableState<String>, session: PelakSession?, onClose: () -> Unit, onLogin: () -> Unit, loading: MutableState<Boolean>, state: NativeSocialState, mutationMessage: MutableState<String>, scope: CoroutineScope, body: MutableState<String>, reply: MutableState<JSONObject?>, car: Car, parent: MutableState<JSONObject?>, rows: MutableState<List<JSONObject>>, moderation: MutableState<Pair<JSONObject, String>?>, busy: MutableState<Boolean>, more: MutableState<Boolean>, loaded: MutableState<Boolean>, message: MutableState<String>): () -> Unit = {
                        moderation.value = null
                        val payload: JSONObject = JSONObject().put("comment_id", c.optString("id"))
                        if (action == "report") payload.put("reason", reason.value)
                        if (action == "owner_block") payload.put("block", true)
                        nativeCommentsDialogRequest(session, onClose, onLogin, state, scope, busy, loading, mutationMessage, car, body, reply, parent, rows, more, loaded, message, action, payload, true)
                    }
