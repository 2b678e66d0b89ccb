/*
 * Sends a support message and keeps the ids it creates in Compose state, so a failed attempt can
 * be retried without making new ids. The thread, then the screenshot upload, then the message are
 * sent in that order. After a successful send the draft is cleared, the thread becomes active and
 * the refresh counter rises.
 */
package com.prinoza.nativeapp

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException

suspend fun sendSupportMessage(
    initialThread: SupportThread?,
    api: PelakApi,
    session: PelakSession,
    pendingThread: MutableState<SupportThread?>,
    subject: MutableState<String>,
    pendingMessageId: MutableState<String?>,
    uploadedScreenshot: MutableState<String?>,
    screenshot: MutableState<Uri?>,
    context: Context,
    body: MutableState<String>,
    active: MutableState<SupportThread?>,
    composing: MutableState<Boolean>,
    refresh: MutableIntState,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Use the given thread, else the one kept from a failed attempt, else a new one stored for
        // retries.
        val thread = initialThread ?: pendingThread.value ?: SupportThread(UUID.randomUUID().toString(), subject.value.trim(), "open").also { pendingThread.value = it }
        // Runs on every attempt without a given thread, reusing the kept id on retries.
        if (initialThread == null) api.createSupportThread(session, thread)
        val messageId = pendingMessageId.value ?: UUID.randomUUID().toString().also { pendingMessageId.value = it }
        // Skip the upload if an earlier attempt already stored a screenshot id.
        val screenshotId = uploadedScreenshot.value ?: screenshot.value?.let { uri ->
            api.uploadSupportScreenshot(context.contentResolver, uri, session, thread, messageId).also { uploadedScreenshot.value = it }
        }
        // A blank body is sent as fixed placeholder text.
        api.sendSupportMessage(session, thread, messageId, body.value.trim().ifBlank { "تصویر پیوست" }, screenshotId)
        screenshot.value = null
        uploadedScreenshot.value = null
        body.value = ""
        pendingMessageId.value = null
        pendingThread.value = null
        active.value = thread
        composing.value = false
        refresh.intValue += 1
    } catch (e: CancellationException) {
        // Rethrow cancellation so it is not reported as a send error.
        throw e
    } catch (_: Exception) {
        error.value = "ارسال پیام تأیید نشد. می‌توانی دوباره تلاش کنی."
    } finally {
        // Clear busy whether the send succeeded, failed or was cancelled.
        busy.value = false
    }
}
