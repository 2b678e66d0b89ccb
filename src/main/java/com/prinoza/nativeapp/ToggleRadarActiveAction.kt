/*
 * Flips a radar rule's active flag on the server, then reloads rules and alerts into the shared
 * states, all inside runBusyAction with the given scope, busy and message states.
 */
package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class ToggleRadarActiveAction(
	private val api: PelakApi,
	private val recovery: PelakSessionRecovery,
	private val rule: RadarRule,
	private val currentSession: State<PelakSession>,
	private val rules: MutableState<List<RadarRule>>,
	private val alerts: MutableState<List<RadarAlert>>,
	private val loaded: MutableState<Boolean>,
	private val scope: CoroutineScope,
	private val busy: MutableState<Boolean>,
	private val message: MutableState<String>
): () -> Unit {
	override fun invoke() {
		runBusyAction(scope, busy, message) {
			val session = recovery.fresh(currentSession.value.userId)
			// Negates the flag of the rule captured at construction, not a re-read copy.
			api.changeRadar(session, rule.id, active = !rule.active)
			reloadRadar(recovery, currentSession, api, rules, alerts, loaded)
		}
	}
}
