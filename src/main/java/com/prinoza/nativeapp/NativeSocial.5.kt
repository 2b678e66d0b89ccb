package com.prinoza.nativeapp

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private suspend fun uploadAvatar(
    api: PelakApi,
    session: PelakSession,
    context: Context,
    uri: Uri,
    avatarUrl: MutableState<String>,
    hasUpload: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw ApiException(AppText.selectedImageReadFailed)
        }
        // NO_WRAP keeps line breaks out of the JSON string. A missing MIME type falls back to
        // image/jpeg, and parameters are cut, so "image/png; q=1" becomes "image/png".
        val request = JSONObject().put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)).put("mime_type", context.contentResolver.getType(uri).orEmpty().ifBlank { "image/jpeg" }.substringBefore(';')).put("filename", "avatar")
        api.socialProfile("avatar_save", request, session)
        refreshAvatar(api, session, hasUpload, avatarUrl)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so a cancelled upload ends the coroutine instead of showing an
        // error message.
        throw error
    } catch (error: Exception) {
        // A blank error message falls back to the generic avatar text.
        setError(refreshing, error.message.orEmpty().ifBlank { AppText.avatarSaveFailed })
    } finally {
        // This clears the busy flag that onAvatarPicked set, on success, failure or cancellation.
        setBusy(busy, false)
    }
}

internal fun readAction(state: MutableState<String?>): String? {
    return state.value
}

private fun readAvatarUrl(state: MutableState<String>): String {
    return state.value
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

internal fun readCurrentActivities(state: MutableState<List<JSONObject>>): List<JSONObject> {
    return state.value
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

internal suspend fun refreshAvatar(api: PelakApi, session: PelakSession, hasUpload: MutableState<Boolean>, avatarUrl: MutableState<String>) {
    val avatar = api.socialProfile("avatar", session = session) as JSONObject
    // The server may report a missing upload path as blank or as the text "null".
    setHasUpload(hasUpload, avatar.optString("upload_path").takeIf { it.isNotBlank() && it != "null" } != null)
    setAvatarUrl(avatarUrl, api.socialAvatarUrl(avatar.optString("avatar_path"), avatar.optString("version")))
}

private fun onAvatarPicked(scope: CoroutineScope, busy: MutableState<Boolean>, api: PelakApi, session: PelakSession, context: Context, avatarUrl: MutableState<String>, hasUpload: MutableState<Boolean>, refreshing: MutableState<Boolean>, uri: Uri?) {
    // A null uri, or a pick while busy, is ignored. Busy is set before launching so a second pick
    // made before the coroutine starts is also dropped.
    if (uri != null && !readBusy(busy)) { setBusy(busy, true); scope.launch { uploadAvatar(api, session, context, uri, avatarUrl, hasUpload, refreshing, busy) } }
}

private fun loadActivity(scope: CoroutineScope, busy: MutableState<Boolean>, api: PelakApi, session: PelakSession, activities: MutableState<List<JSONObject>>, activityMore: MutableState<Boolean>, activityReady: MutableState<Boolean>, message: MutableState<String>, append: Boolean = false) {
    // While busy, the request is dropped, not queued.
    if (readBusy(busy)) return
    setBusy(busy, true)
    scope.launch {
        try {
            // When appending, the last loaded notification_id is the paging cursor. An empty list
            // sends null and fetches the first page.
            val body = JSONObject().put("before", if (append) { readCurrentActivities(activities).lastOrNull()?.optString("notification_id") ?: JSONObject.NULL } else JSONObject.NULL)
            val loaded = objects(api.socialProfile("inbox", body, session) as JSONArray)
            // distinctBy keeps the first copy, so entries overlapping between pages keep their
            // existing version and are not doubled.
            setActivities(activities, if (append) (readCurrentActivities(activities) + loaded).distinctBy { item -> item.optString("notification_id") } else loaded)
            // A full page of 20 means more entries may follow.
            setActivityMore(activityMore, loaded.size == 20)
            setActivityReady(activityReady, true)
            // Success clears any earlier failure message.
            setMessage(message, "")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            setMessage(message, "دریافت فعالیت\u200cها ناموفق بود.")
        } finally {
            setBusy(busy, false)
        }
    }
}
