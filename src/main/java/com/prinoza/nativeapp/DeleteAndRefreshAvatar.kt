/*
 * Deletes the session's social avatar on the server, then reloads avatar state through
 * refreshAvatar and sets a result message. busy is cleared on every exit.
 */
package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun deleteAndRefreshAvatar(
    api: PelakApi,
    session: PelakSession,
    canUpload: MutableState<Boolean>,
    avatar: MutableState<String?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        api.deleteSocialAvatar(session)
        refreshAvatar(api, session, canUpload, avatar)
        message.value = "عکس حذف شد."
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing the failure message.
        throw e
    } catch (e: Exception) {
        message.value = "حذف عکس ناموفق بود."
    } finally {
        busy.value = false
    }
}
