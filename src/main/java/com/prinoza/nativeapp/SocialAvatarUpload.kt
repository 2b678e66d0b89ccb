/*
 * Uploads an image as the social avatar, refreshes avatar state, and reports the outcome in
 * message.
 */
package com.prinoza.nativeapp

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun uploadSocialAvatar(
    api: PelakApi,
    session: PelakSession,
    context: Context,
    uri: Uri,
    canUpload: MutableState<Boolean>,
    avatar: MutableState<String?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        api.uploadSocialAvatar(session, context.contentResolver, uri)
        refreshAvatar(api, session, canUpload, avatar)
        message.value = "عکس پروفایل ذخیره شد."
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than showing the failure message.
        throw cause
    } catch (cause: Exception) {
        message.value = "بارگذاری عکس ناموفق بود."
    } finally {
        // Clears busy on success, failure or cancellation alike.
        busy.value = false
    }
}
