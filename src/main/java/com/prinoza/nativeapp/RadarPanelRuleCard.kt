/*
 * Renders one radar rule as a full-width card. It looks the rule up by index and passes it into a
 * RadarRuleCardContent, together with the scope, API, session recovery and shared state holders.
 * The pendingDelete holder travels with busy, rules, alerts, loaded and message, so every card
 * built from one instance shares the same state objects.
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

class RadarPanelRuleCard(
    private val items: List<RadarRule>,
    private val scope: CoroutineScope,
    private val api: PelakApi,
    private val sessionRecovery: PelakSessionRecovery,
    private val currentSession: State<PelakSession>,
    private val busy: MutableState<Boolean>,
    private val rules: MutableState<List<RadarRule>>,
    private val alerts: MutableState<List<RadarAlert>>,
    private val loaded: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val pendingDelete: MutableState<RadarRule?>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items makes this lookup throw IndexOutOfBoundsException.
        val rule = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            // Builds a RadarRuleCardContent for this rule, then calls RadarRuleCardContent() with
            // that object as the receiver, which puts its members in scope.
            with(RadarRuleCardContent(
                rule = rule,
                scope = scope,
                api = api,
                recovery = sessionRecovery,
                currentSession = currentSession,
                busy = busy,
                rules = rules,
                alerts = alerts,
                loaded = loaded,
                message = message,
                pendingDelete = pendingDelete,
            )) { RadarRuleCardContent() }
        }
    }
}
