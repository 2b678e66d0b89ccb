/*
 * Shows the radar screen: a form for a new alert rule, the saved rules and the alerts they
 * produced, all in one scrolling list, plus a delete-confirmation dialog. All screen state lives
 * in remembered MutableState holders that RadarPanel hands to the builders for the form, rule
 * cards and alert cards, so they all read and write the same lists and flags. The initial load and
 * rule deletion go through runBusyAction, which allows one action at a time through the shared
 * busy flag and turns failures into the shared message text. reloadRadar fetches rules and alerts
 * in one read and replaces both lists.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onListing is passed only to the alert card builder, and onBack only to the back button.
 */
@Composable
fun RadarPanel(api: PelakApi, session: PelakSession, sessionRecovery: PelakSessionRecovery, onBack: () -> Unit, onListing: (Car) -> Unit) {
    val make = remember { mutableStateOf("") }
    val model = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val budget = remember { mutableStateOf("") }
    val newAlert = remember { mutableStateOf(true) }
    val dropAlert = remember { mutableStateOf(false) }
    val deviceAlert = remember { mutableStateOf(false) }
    val rules = remember { mutableStateOf(emptyList<RadarRule>()) }
    val alerts = remember { mutableStateOf(emptyList<RadarAlert>()) }
    // One flag shared by every action started through runBusyAction; while it is true, new actions
    // are dropped rather than queued.
    val busy = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Non-null while the delete dialog is open for that rule; setting it back to null closes the
    // dialog.
    val deleting = remember { mutableStateOf<RadarRule?>(null) }
    val scope = rememberCoroutineScope()
    // Coroutines read latestSession.value when they run, so an action started after the session
    // changes uses the new session, not the one from the first composition.
    val latestSession = rememberUpdatedState(session)
    // Keyed on Unit, so the load starts once per entry into composition, not on recomposition. The
    // work runs in scope, which is cancelled when the panel leaves composition.
    LaunchedEffect(Unit) { runBusyAction(scope, busy, message) { reloadRadar(sessionRecovery, latestSession, api, rules, alerts, loaded) } }
    // Blank or non-numeric text such as "12a" gives null, and null is not in the range, so only a
    // blank field passes without a number.
    val budgetValue = budget.value.toLongOrNull()
    // A blank field means no limit. Otherwise the value must be between 1 and 1,000,000, so "0" is
    // flagged. The 7-digit input cap keeps toLongOrNull from overflowing.
    val budgetOK = budget.value.isBlank() || budgetValue in 1L..1_000_000L
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), contentPadding = PaddingValues(vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onBack) { Text("برگشت") }
                Spacer(Modifier.weight(1f))
                Text("رادار", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black, color = Teal)
            }
        }
        item {
            Card(colors = CardDefaults.cardColors(containerColor = Panel), elevation = CardDefaults.cardElevation(2.dp)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("قاعده جدید", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
                    // RadarPanelContent returns a composable that is invoked at once inside this
                    // column.
                    RadarPanelContent(latestSession, loaded, rules, alerts, busy, message, make, model, city, budget, newAlert, dropAlert, deviceAlert, scope, api, sessionRecovery, budgetValue, budgetOK)()
                    // Shows the same 1 to 1,000,000 range that budgetOK checks.
                    if (!budgetOK) Text("حد قیمت باید عددی معتبر بین ۱ تا ۱٬۰۰۰٬۰۰۰ تومان باشد.", color = MaterialTheme.colorScheme.error)
                    Text("کمترین بازه آگاه‌سازی فعلی حدوداً ۵ دقیقه است؛ لحظه‌ای نیست.", Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                RadarRulesHeader(rules, loaded)()
            }
        }
        val ruleCard = RadarPanelRuleCard(rules.value, scope, api, sessionRecovery, latestSession, busy, rules, alerts, loaded, message, deleting)
        // Index-based items overload: the key and content-type helpers receive the same
        // rules.value list as ruleCard, so each index resolves to the same rule in all three.
        items(rules.value.size, RadarRuleItemKey({ "rule-${it.id}" }, rules.value), RadarRuleContentType(RadarPanelNoContentType, rules.value)) { ruleCard(this, it) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                with(RadarAlertsHeader(alerts, loaded)) { RadarAlertsHeader() }
            }
        }
        val alertCard = RadarPanelAlertCard(alerts.value, scope, api, onListing, sessionRecovery, latestSession, rules, busy, message, alerts, loaded)
        // The "alert-" key prefix keeps alert keys distinct from the "rule-" keys, since both
        // share one LazyColumn, where keys must be unique.
        items(alerts.value.size, RadarAlertItemKey({ "alert-${it.id}" }, alerts.value), RadarAlertContentType(RadarPanelNoContentType, alerts.value)) { alertCard(this, it) }
    }
    deleting.value?.let { rule ->
        AlertDialog({ deleting.value = null }, confirmButton = {
            TextButton(onClick = {
                deleting.value = null
                runBusyAction(scope, busy, message) {
                    deleteRadarRule(api, sessionRecovery, rule, latestSession, rules, alerts, loaded)
                }
            }, enabled = !busy.value) { Text("حذف", color = MaterialTheme.colorScheme.error) }
        }, dismissButton = { TextButton({ deleting.value = null }) { Text("انصراف") } }, text = { Text("حذف دائمی قاعده؟") }, title = { Text("حذف قاعده") })
    }
}

// Runs one action at a time; failures other than cancellation show a retry message.
internal fun runBusyAction(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, work: suspend () -> Unit) {
    // A call made while another action runs returns without doing anything and shows no message.
    if (busy.value) return
    // Set before launching, so a second tap in the same frame already sees busy as true.
    busy.value = true
    message.value = ""
    scope.launch {
        try {
            work()
        } catch (e: CancellationException) {
            // On the JVM, coroutine cancellation throws this exception type; rethrowing it stops a
            // cancelled load from showing the failure message.
            throw e
        } catch (e: Exception) {
            message.value = "ارتباط یا عملیات ناموفق بود. دوباره تلاش کنید."
        } finally {
            // The finally block also runs on cancellation, so busy cannot stay stuck at true.
            busy.value = false
        }
    }
}

internal suspend fun reloadRadar(recovery: PelakSessionRecovery, sessionState: State<PelakSession>, api: PelakApi, rules: MutableState<List<RadarRule>>, alerts: MutableState<List<RadarAlert>>, loaded: MutableState<Boolean>) {
    // userId is read from the state at call time, so a session swapped after composition is used.
    val snapshot = recovery.read(sessionState.value.userId) { api.radarAlerts(it) }
    // Both lists are assigned only after the read succeeds, so a failed reload keeps the
    // previous lists. loaded stays false until the first full success, which keeps the
    // empty-list texts hidden during the initial load.
    rules.value = snapshot.rules
    alerts.value = snapshot.alerts
    loaded.value = true
}

/**
 * Typed as a RowScope lambda so it fits a Material3 Button content slot.
 */
internal val radarPanelDeleteLabel: @Composable RowScope.() -> Unit = { Text("حذف این قاعده") }

@Composable
internal fun RadarChoice(label: String, checked: Boolean, enabled: Boolean, onCheck: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked, onCheck, enabled = enabled); Text(label) }
}

/**
 * A null value makes checkNotNull throw, and non-numeric text makes BigDecimal throw; both fall
 * back to the unknown label. For example, "125000" with "IRR" becomes 12500, is formatted with
 * Persian-locale grouping and gets the toman suffix, while "30" with "USD" keeps 30 and gets "
 * USD". Dividing by ten always gives an exact result, so the division cannot throw.
 */
internal fun radarPrice(value: String?, currency: String) = try { checkNotNull(value) { "missing" }; val number = BigDecimal(value); NumberFormat.getNumberInstance(Locale("fa", "IR")).format(if (currency == "IRR") number.divide(BigDecimal.TEN) else number) + if (currency == "IRR") " تومان" else " $currency" } catch (e: Exception) { "نامشخص" }
