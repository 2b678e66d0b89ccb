package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RadarListingOpen(
    private val api: PelakApi,
    private val alert: RadarAlert,
    private val onListing: (Car) -> Unit,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
) {
    operator fun invoke() {
        // The fetch runs through runBusyAction with the same busy flag and message state
        // that the rule buttons use.
        runBusyAction(
            scope = scope,
            busy = busy,
            message = message,
            work =
                RadarListingFetch(
                    api = api,
                    alert = alert,
                    onListing = onListing,
                    message = message,
                )::run,
        )
    }
}
