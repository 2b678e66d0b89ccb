/*
 * Deletes one radar rule with a freshly recovered session, then reloads rules, alerts and loaded
 * so the shared states match the server.
 */
package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun deleteRadarRule(
    api: PelakApi,
    recovery: PelakSessionRecovery,
    rule: RadarRule,
    sessionState: State<PelakSession>,
    rules: MutableState<List<RadarRule>>,
    alerts: MutableState<List<RadarAlert>>,
    loaded: MutableState<Boolean>
) {
    val session = recovery.fresh(sessionState.value.userId)
    api.deleteRadar(session, rule.id)
    reloadRadar(recovery, sessionState, api, rules, alerts, loaded)
}
