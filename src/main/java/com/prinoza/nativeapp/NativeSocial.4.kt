package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun nativeCommentsDialogRequest(session: PelakSession?, onNoSession: () -> Unit, onDone: () -> Unit, state: NativeSocialState, scope: CoroutineScope, busy: MutableState<Boolean>, loadingMore: MutableState<Boolean>, mutationMessage: MutableState<String>, car: Car, body: MutableState<String>, reply: MutableState<JSONObject?>, parent: MutableState<JSONObject>, rows: MutableState<List<JSONObject>>, more: MutableState<Boolean>, loaded: MutableState<Boolean>, message: MutableState<String>, action: String, payload: JSONObject? = null, requireSession: Boolean = true) {
    if (requireSession && session == null) {
        onNoSession()
        onDone()
        return
    }
    // A request already in flight or a disabled state drops the tap silently, so actions and page
    // loads never overlap.
    if (busy.value || loadingMore.value || !state.enabled) return
    // Set before launching so a second tap is rejected before the coroutine starts.
    busy.value = true
    mutationMessage.value = ""
    scope.launch {
        try {
            state.call(action, payload, session)
            // Only a post clears the draft and reply target; other actions keep them.
            if (action == "post") {
                body.value = ""
                reply.value = null
            }
            mutationMessage.value = if (action == "report") "گزارش ثبت شد." else ""
            // The action already succeeded; a failed reload only reports a refresh error.
            try {
                nativeCommentsDialogReadPage(car, state, session, parent, rows, more, loaded, message)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                message.value = "عملیات ثبت شد؛ تازه‌سازی دیدگاه‌ها ناموفق بود."
                // Skips the car refresh; the finally block still clears busy.
                return@launch
            }
            try {
                state.refresh(car.id, session)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                message.value = "عملیات ثبت شد؛ تازه‌سازی دیدگاه‌ها ناموفق بود."
                return@launch
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // Reached only when the action itself fails, since reload errors are caught above.
            mutationMessage.value = "عملیات ناموفق بود. اتصال یا نام نمایشی پروفایل را بررسی کن."
        } finally {
            // Runs on every path, including cancellation, so the dialog never stays locked.
            busy.value = false
        }
    }
}

private fun nativeCommentsDialogLoadMore(scope: CoroutineScope, busy: MutableState<Boolean>, loadingMore: MutableState<Boolean>, car: Car, state: NativeSocialState, session: PelakSession?, parent: MutableState<JSONObject>, rows: MutableState<List<JSONObject>>, more: MutableState<Boolean>, loaded: MutableState<Boolean>, message: MutableState<String>) {
    if (busy.value || loadingMore.value) return
    busy.value = true
    scope.launch {
        try {
            nativeCommentsDialogReadPage(car, state, session, parent, rows, more, loaded, message, true)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            message.value = "دریافت دیدگاه‌های بیشتر ناموفق بود."
        } finally {
            busy.value = false
        }
    }
}

private fun stateString(state: MutableState<String>): String = state.value
