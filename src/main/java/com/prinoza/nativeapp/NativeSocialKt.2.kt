package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Profile loading routine and click handlers of the social profile screen.

private fun loadProfile(scope: kotlinx.coroutines.CoroutineScope, loading: MutableState<Boolean>, api: PelakApi, session: PelakSession, name: MutableState<String>, blocks: MutableState<List<org.json.JSONObject>>, ready: MutableState<Boolean>, message: MutableState<String>, canUpload: MutableState<Boolean>, avatar: MutableState<String>) {
    // Re-entry guard: a second call while a load is in flight does nothing, so two loads never
    // race to write the same state.
    if (loading.value) return
    loading.value = true
    scope.launch {
        try {
            val profile = api.social("my_profile", session = session)
            // A reply that is not an object yields an empty name.
            name.value = (profile as? JSONObject)?.optString("display_name") ?: ""
            // A non-array reply fails the cast and lands in the catch, so ready stays false.
            blocks.value = (api.social("my_blocks", session = session) as JSONArray).objects()
            ready.value = true
            message.value = ""
            refreshAvatar(api, session, canUpload, avatar)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops; otherwise the catch below
            // would swallow it and show the failure message.
            throw e
        } catch (e: Exception) {
            message.value = "\u062f\u0631\u06cc\u0627\u0641\u062a \u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f."
        } finally {
            // Cleared on success, failure and cancellation, so the guard never stays stuck.
            loading.value = false
        }
    }
}

private fun onRefreshClick(scope: kotlinx.coroutines.CoroutineScope, loading: MutableState<Boolean>, api: PelakApi, session: PelakSession, name: MutableState<String>, blocks: MutableState<List<org.json.JSONObject>>, ready: MutableState<Boolean>, message: MutableState<String>) {
    // The flag is set before launching, so the screen shows loading at once.
    loading.value = true
    scope.launch { socialProfileRefresh(api, session, name, blocks, ready, message, loading) }
}

private fun onBlockClick(scope: kotlinx.coroutines.CoroutineScope, loading: MutableState<Boolean>, api: PelakApi, target: JSONObject, session: PelakSession, onCarSelected: (Car) -> Unit, loaded: MutableState<Boolean>, message: MutableState<String>) {
    loading.value = true
    scope.launch { socialBlockAction(api, target, session, onCarSelected, loaded, message, loading) }
}

private fun onCommentClick(scope: kotlinx.coroutines.CoroutineScope, loading: MutableState<Boolean>, api: PelakApi, target: JSONObject, session: PelakSession, loaded: MutableState<Boolean>, message: MutableState<String>) {
    loading.value = true
    scope.launch { socialCommentAction(api, target, session, loaded, message, loading) }
}

private fun setReplyTarget(replyTarget: MutableState<JSONObject>, value: JSONObject) {
    replyTarget.value = value
}
