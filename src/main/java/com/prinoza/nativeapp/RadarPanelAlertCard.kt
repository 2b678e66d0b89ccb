/*
 * Renders one radar alert as a full-width card. It looks the alert up by index and hands it to
 * RadarAlertContent, together with the coroutine scope, API, listing callback, session recovery
 * and shared state holders. Every card built from one instance receives the same state objects, so
 * a change made through one card reaches the other cards and whatever created them.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

class RadarPanelAlertCard(
    private val items: List<RadarAlert>,
    private val scope: CoroutineScope,
    private val api: PelakApi,
    private val onListing: (Car) -> Unit,
    private val sessionRecovery: PelakSessionRecovery,
    private val currentSession: State<PelakSession>,
    private val rules: MutableState<List<RadarRule>>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val alerts: MutableState<List<RadarAlert>>,
    private val loaded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val alert = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            RadarAlertContent(
                alert = alert,
                scope = scope,
                api = api,
                onListing = onListing,
                recovery = sessionRecovery,
                sessionState = currentSession,
                rules = rules,
                busy = busy,
                message = message,
                alerts = alerts,
                loaded = loaded,
            )
        }
    }
}
