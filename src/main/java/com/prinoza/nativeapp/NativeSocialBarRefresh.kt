package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Reloads the social stats; the error flag is cleared only when the reload succeeds.
internal suspend fun nativeSocialBarRefresh(
    state: NativeSocialState,
    car: Car,
    session: PelakSession?,
    error: MutableState<Boolean>
) {
    try {
        state.refresh(car.id, session)
        error.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
    }
}
