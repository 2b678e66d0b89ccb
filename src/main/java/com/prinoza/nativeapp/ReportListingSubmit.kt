package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun submitReport(
    api: PelakApi,
    session: PelakSession,
    car: Car,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    reason: MutableState<String>,
    details: MutableState<String>,
) {
    busy.value = true
    error.value = ""
    try {
        api.reportListing(session, car.id, reason.value, details.value)
        // Close only after the report succeeds; on failure the dialog stays open showing the
        // error.
        onClose()
    } catch (e: CancellationException) {
        // A cancelled scope is not a failed report: no message, and the cancellation goes on.
        throw e
    } catch (e: Exception) {
        error.value = "ثبت گزارش ناموفق بود؛ اتصال یا محدودیت گزارش را بررسی کن."
    } finally {
        busy.value = false
    }
}
