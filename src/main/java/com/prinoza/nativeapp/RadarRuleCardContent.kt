/*
 * Draws one radar rule's card: its label, its active and device-notification status, the event
 * kinds it watches, and three buttons. The two toggle buttons build actions that receive the API,
 * session recovery, current session and the shared rules, alerts, loaded, busy and message
 * holders. The delete button hands the rule and pendingDelete to its own action. Every button is
 * disabled while busy is true, so none of them can start while a busy action runs.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The state holders are passed in rather than created here, so what the actions write reaches
 * every other reader of those same holders.
 */
internal class RadarRuleCardContent(
    private val rule: RadarRule,
    private val scope: CoroutineScope,
    private val api: PelakApi,
    private val recovery: PelakSessionRecovery,
    private val currentSession: State<PelakSession>,
    private val busy: MutableState<Boolean>,
    private val rules: MutableState<List<RadarRule>>,
    private val alerts: MutableState<List<RadarAlert>>,
    private val loaded: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val pendingDelete: MutableState<RadarRule?>,
) {
    @Composable
    fun ColumnScope.RadarRuleCardContent() {
        Column(Modifier.padding(12.dp)) {
            Text(rule.label(), fontWeight = FontWeight.Bold)
            // One status line pairs the active flag with the device-notification flag, joined by a
            // pipe.
            Text(
                (if (rule.active) "فعال" else "متوقف") + " | " +
                    (
                        if (rule.notifyDevice) {
                            "اعلان گوشی فعال"
                        } else {
                            "اعلان گوشی خاموش"
                        }
                        ),
            )
            // Only enabled event kinds appear. When notifyNew and notifyDrop are both false the
            // joined text is empty; when both are true it shows two labels with one separator.
            Text(
                listOfNotNull(
                    if (rule.notifyNew) "آگهی جدید" else null,
                    if (rule.notifyDrop) "کاهش قیمت" else null,
                ).joinToString("، "),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                TextButton(
                    onClick = remember(scope, api, recovery, currentSession, rule) {
                        ToggleRadarActiveAction(
                            api = api,
                            recovery = recovery,
                            rule = rule,
                            currentSession = currentSession,
                            rules = rules,
                            alerts = alerts,
                            loaded = loaded,
                            scope = scope,
                            busy = busy,
                            message = message,
                        )::invoke
                    },
                    enabled = !busy.value,
                    content = { ActiveToggleLabel(rule) },
                )
                TextButton(
                    onClick = remember(rule) {
                        SetPendingDeleteAction(
                            rule = rule,
                            pendingDelete = pendingDelete,
                        )::invoke
                    },
                    enabled = !busy.value,
                    content = radarPanelDeleteLabel,
                )
            }
            // The notify toggle sits below the row and uses the same inputs and remember keys as
            // the active toggle.
            TextButton(
                onClick = remember(scope, api, recovery, currentSession, rule) {
                    ToggleRadarNotifyAction(
                        api = api,
                        recovery = recovery,
                        rule = rule,
                        currentSession = currentSession,
                        rules = rules,
                        alerts = alerts,
                        loaded = loaded,
                        scope = scope,
                        busy = busy,
                        message = message,
                    )::invoke
                },
                enabled = !busy.value,
                content = { NotifyToggleLabel(rule) },
            )
        }
    }
}
