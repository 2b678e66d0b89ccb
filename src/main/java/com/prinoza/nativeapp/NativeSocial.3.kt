package com.prinoza.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

private fun nativeCommentsDialogLambda13(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun nativeCommentsDialogLambda16(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun nativeCommentsDialogLambda19(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun nativeCommentsDialogLambda22(state: MutableState<String>): String = state.value

private fun nativeCommentsDialogLambda25(state: MutableState<Boolean>): Boolean = state.value

private fun nativeCommentsDialogLambda26(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nativeCommentsDialogLambda28(state: MutableState<Boolean>): Boolean = state.value

private fun nativeCommentsDialogLambda29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nativeCommentsDialogLambda31(state: MutableIntState): Int = state.intValue

private fun nativeCommentsDialogLambda34(state: MutableState<Boolean>): Boolean = state.value

private fun nativeCommentsDialogLambda35(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nativeCommentsDialogLambda37(state: MutableState<String>): String = state.value

private fun nativeCommentsDialogLambda40(state: MutableState<Boolean>): Boolean = state.value

private fun nativeCommentsDialogLambda41(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nativeCommentsDialogLambda43(state: MutableState<String>): String = state.value

private fun nativeCommentsDialogLambda46(state: MutableState<Pair<JSONObject, String>?>): Pair<JSONObject, String>? = state.value

// Loads a page of comments for the listing (or replies to the selected parent);
// with append set, continues after the last loaded comment and merges without duplicates.
private suspend fun nativeCommentsDialogReadPage(car: Car, state: NativeSocialState, session: PelakSession, parentState: MutableState<JSONObject?>, comments: MutableState<List<JSONObject>>, hasMore: MutableState<Boolean>, loaded: MutableState<Boolean>, replyText: MutableState<String>, append: Boolean = false) {
    // JSONObject.NULL keeps parent_id in the request as an explicit null when no parent is
    // selected, whereas a Kotlin null would drop the key.
    val params = JSONObject().put("listing_id", car.id).put("parent_id", nativeCommentsDialogLambda16(parentState)?.optString("id") ?: JSONObject.NULL)
    if (append) {
        // With nothing loaded yet there is no cursor, so an append fetches the first page again.
        nativeCommentsDialogLambda13(comments).lastOrNull()?.let {
            params.put("before", it.optString("created_at")).put("before_id", it.optString("id"))
        }
    }
    val fresh = state.call("comments", params, session) as JSONArray
    // Entries without an id are dropped, since distinctBy would otherwise collapse all of them
    // into one.
    val incoming = fresh.objects().filter { it.optString("id").isNotBlank() }
    // distinctBy keeps the first copy, so loaded comments win: loaded [a, b] plus incoming [b, c]
    // gives [a, b, c].
    val merged = (if (append) nativeCommentsDialogLambda13(comments) + incoming else incoming)
        .distinctBy { it.optString("id") }
    nativeCommentsDialogLambda14(comments, merged)
    // Counted after filtering, so blank ids can end paging early. A final page of exactly 20 costs
    // one more fetch.
    nativeCommentsDialogLambda41(hasMore, incoming.size == 20)
    nativeCommentsDialogLambda29(loaded, true)
    nativeCommentsDialogLambda44(replyText, "")
}
