/*
 * Renders one radar alert as a card: a heading chosen by kind and read state, the matching rule's
 * label, prices and observation time, then action buttons. Opening the listing is handed to
 * RadarListingOpen, and marking read goes through runBusyAction. Both share the same busy and
 * message states. After a read, reloadRadar refreshes rules, alerts and loaded, and the card
 * redraws from that state.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.RadarAlertContent(
    alert: RadarAlert,
    scope: CoroutineScope,
    api: PelakApi,
    onListing: (Car) -> Unit,
    recovery: PelakSessionRecovery,
    sessionState: State<PelakSession>,
    rules: MutableState<List<RadarRule>>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    alerts: MutableState<List<RadarAlert>>,
    loaded: MutableState<Boolean>
) {
    Column(Modifier.padding(12.dp)) {
        // Any kind other than "price_drop" gets the new-listing heading, and only unread alerts
        // get the extra suffix.
        Text((if (alert.kind == "price_drop") "کاهش قیمت" else "آگهی جدید") +
            if (alert.isRead) "" else " • جدید", fontWeight = FontWeight.Bold)
        // If no loaded rule has this alert's radarId, the label line is left out.
        rules.value.firstOrNull { it.id == alert.radarId }?.let { Text(it.label()) }
        if (alert.kind == "price_drop") {
            Text("قیمت قبلی: " + radarPrice(alert.oldPrice, alert.currency))
        }
        Text("قیمت: " + radarPrice(alert.newPrice, alert.currency))
        Text(alert.observedAt, style = MaterialTheme.typography.bodySmall)
        // Disabled whenever busy is true, the same flag handed to runBusyAction.
        TextButton(
            onClick = RadarListingOpen(api, alert, onListing, message, scope, busy)::invoke,
            enabled = !busy.value
        ) { Text("مشاهده آگهی") }
        if (!alert.isRead) {
            TextButton(
                onClick = { runBusyAction(scope, busy, message) {
                    // A fresh session for the current userId is fetched first, and then all radar
                    // state is reloaded rather than only this alert being changed.
                    api.readRadarAlert(recovery.fresh(sessionState.value.userId), alert.id)
                    reloadRadar(recovery, sessionState, api, rules, alerts, loaded)
                } },
                enabled = !busy.value
            ) { Text("خوانده شد") }
        }
    }
}
