/*
 * Draws the support form inside a lazy list item: a message field, a screenshot preview or pick
 * button, a privacy note and a send button. All form state lives in caller-owned state holders
 * passed to the constructor, so reads here recompose the item and writes are seen wherever the
 * same holders are read. Input locks while busy is true or a pending message id is set. Sending
 * sets busy, clears the error and runs sendSupportMessage on the given scope with those holders.
 */
package com.prinoza.nativeapp

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Support list item with the message body, optional screenshot and send button.
internal class PelakSupportFormItem(
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val thread: SupportThread?,
    private val scope: CoroutineScope,
    private val api: PelakApi,
    private val session: PelakSession,
    private val context: Context,
    private val body: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val pendingMessageId: MutableState<String?>,
    private val screenshot: MutableState<Uri?>,
    private val uploadedScreenshot: MutableState<String?>,
    private val subject: MutableState<String>,
    private val error: MutableState<String>,
    private val pendingThread: MutableState<SupportThread?>,
    private val active: MutableState<SupportThread?>,
    private val composing: MutableState<Boolean>,
    private val refresh: MutableIntState,
) {
    /**
     * Renders the message field, a screenshot preview with a remove button or a pick button, and
     * the send button. The itemScope parameter is not read here.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // Reading body here, during composition, makes the item recompose as the text changes.
        val currentBody: String = body.value
        // The field and the screenshot buttons are disabled while a send runs or pendingMessageId
        // holds an id.
        val inputEnabled: Boolean = !busy.value && pendingMessageId.value == null
        // Input is cut to 3,000 characters, so pasting 3,200 keeps only the first 3,000.
        OutlinedTextField(
            value = currentBody,
            onValueChange = { body.value = it.take(3_000) },
            label = { SupportBodyLabel() },
            enabled = inputEnabled,
            modifier = Modifier.fillMaxWidth(),
            minLines = 2,
        )
        // The preview appears only when a screenshot Uri is set, scaled to fit a full-width box
        // 180 dp tall.
        screenshot.value
            ?.let { AsyncImage(model = it, contentDescription = "پیش\u200cنمایش اسکرین\u200cشات", contentScale = ContentScale.Fit, modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)) }
        // Removing clears the uploaded reference along with the Uri, so an earlier upload is not
        // kept once the image is gone.
        if (screenshot.value != null) {
            TextButton(
                onClick = {
                    screenshot.value = null
                    uploadedScreenshot.value = null
                },
                enabled = inputEnabled,
                content = { SupportRemoveLabel() },
            )
        } else {
            // Opens the picker limited to image MIME types.
            OutlinedButton(
                onClick = { picker.launch("image/*") },
                enabled = inputEnabled,
                content = { SupportPickLabel() },
            )
        }
        Text("تصویر فقط برای شما و پشتیبانی قابل مشاهده است؛ اطلاعات حساس را پیش از ارسال بپوشان.")
        // Sending needs a non-blank body or a screenshot, plus either an existing thread or a
        // subject of at least 3 characters after trimming; a new thread with subject " ab " keeps
        // the button disabled.
        Button(
            onClick = {
                if (!busy.value) {
                    // Busy is set synchronously before the coroutine starts, so a second tap that
                    // lands before recomposition fails the check above.
                    busy.value = true
                    error.value = ""
                    scope.launch {
                        sendSupportMessage(thread, api, session, pendingThread, subject, pendingMessageId, uploadedScreenshot, screenshot, context, body, active, composing, refresh, error, busy)
                    }
                }
            },
            enabled = !busy.value && (currentBody.isNotBlank() || screenshot.value != null) && (thread != null || subject.value.trim().length >= 3),
            content = { SupportSendLabel() },
        )
    }
}

@Composable
internal fun SupportBodyLabel() = Text("متن پیام")

@Composable
internal fun SupportPickLabel() = Text("افزودن اسکرین\u200cشات")

@Composable
internal fun SupportRemoveLabel() = Text("حذف تصویر")

@Composable
internal fun SupportSendLabel() = Text("ارسال پیام")
