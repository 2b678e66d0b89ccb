package com.prinoza.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import kotlinx.coroutines.launch

@Composable
fun RadarPanel(api: PelakApi, session: PelakSession, sessionRecovery: PelakSessionRecovery, onBack: () -> Unit, onListing: (Car) -> Unit) {
    var name by remember { mutableStateOf("") }
    var minYear by remember { mutableStateOf("") }
    var maxYear by remember { mutableStateOf("") }
    var max by remember { mutableStateOf("") }
    var push by remember { mutableStateOf(true) }
    var telegram by remember { mutableStateOf(true) }
    var detail by remember { mutableStateOf(false) }
    var rules by remember { mutableStateOf(emptyList<RadarRule>()) }
    var alerts by remember { mutableStateOf(emptyList<RadarAlert>()) }
    var busy by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf<RadarRule?>(null) }
    val scope = rememberCoroutineScope()
    // Work launched later reads the current session's userId through this, not the session
    // captured when the panel first composed.
    val latestSession = rememberUpdatedState(session)
    // Runs one action at a time; failures other than cancellation show a retry message.
    fun go(work: suspend () -> Unit) {
        // A tap while an action is running is dropped, not queued.
        if (busy) return
        busy = true
        result = ""
        scope.launch {
            try {
                work()
            } catch (e: CancellationException) {
                // On the JVM the coroutine cancellation exception is this class, so rethrowing it
                // lets the launch end as cancelled when the panel leaves composition, and no retry
                // message is shown.
                throw e
            } catch (e: Exception) {
                result = "ارتباط یا عملیات ناموفق بود. دوباره تلاش کنید."
            } finally {
                busy = false
            }
        }
    }
    suspend fun reload() {
        val userId = latestSession.value.userId
        val nextRules = sessionRecovery.read(userId) { api.radarRules(it) }
        val nextAlerts = sessionRecovery.read(userId) { api.radarAlerts(it) }
        // Both lists are assigned only after both reads succeed, so a failed reload keeps the
        // previous lists. loaded stays false until the first full success, which keeps the
        // empty-list texts hidden during the initial load.
        rules = nextRules
        alerts = nextAlerts
        loaded = true
    }
    // Keyed on Unit, this runs once each time the panel enters composition.
    LaunchedEffect(Unit) { go { reload() } }
    val parsedMax = max.toLongOrNull()
    // A blank field means no limit. Otherwise the value must be between 1 and 1,000,000, so "0" is
    // flagged. The 9-digit input cap keeps toLongOrNull from overflowing.
    val validMax = max.isBlank() || parsedMax in 1L..1_000_000L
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
                    OutlinedTextField(name, { if (it.length <= 80) name = it }, label = { Text("برند یا مدل (اختیاری)") }, supportingText = { Text("${name.length}/80") }, isError = name.length > 80, singleLine = true, modifier = Modifier.fillMaxWidth())
                    RadarChoice("فیلتر سال", detail, !busy) { detail = it }
                    if (detail) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The length is checked before non-digits are stripped, so any edit longer
                        // than 4 characters is rejected whole. A shorter one like "12ab" keeps
                        // "12".
                        OutlinedTextField(minYear, { if (it.length <= 4) minYear = it.filter(Char::isDigit) }, label = { Text("سال از") }, singleLine = true, modifier = Modifier.weight(1f))
                        OutlinedTextField(maxYear, { if (it.length <= 4) maxYear = it.filter(Char::isDigit) }, label = { Text("تا سال") }, singleLine = true, modifier = Modifier.weight(1f))
                    }
                    OutlinedTextField(max, { if (it.length <= 9) max = it.filter(Char::isDigit) }, label = { Text("حداکثر قیمت به تومان (اختیاری)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), isError = !validMax, singleLine = true, modifier = Modifier.fillMaxWidth())
                    if (!validMax) Text("حد قیمت باید عددی معتبر بین ۱ تا ۱٬۰۰۰٬۰۰۰ تومان باشد.", color = MaterialTheme.colorScheme.error)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        RadarChoice("پوش", push, !busy) { push = it }
                        RadarChoice("تلگرام", telegram, !busy) { telegram = it }
                    }
                    // The form is cleared only after the create call returns. If it throws, the
                    // typed values stay for a retry. If only the following reload fails, the rule
                    // exists and the form is cleared, but the lists stay stale until the next
                    // successful reload. The push, telegram and year-filter toggles are never
                    // reset.
                    Button({ go { val userId = latestSession.value.userId; sessionRecovery.mutate(userId) { api.radarCreate(it, RadarDraft(name, minYear, maxYear, parsedMax, push, telegram)) }; name = ""; minYear = ""; maxYear = ""; max = ""; reload() } }, enabled = !busy && validMax, modifier = Modifier.fillMaxWidth()) { Text("ثبت قاعده") }
                    if (result.isNotEmpty()) Text(result, color = MaterialTheme.colorScheme.error)
                    Text("کمترین بازه آگاه‌سازی فعلی حدوداً ۵ دقیقه است؛ لحظه‌ای نیست.", Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("قواعد من (${rules.size})", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
                if (loaded && rules.isEmpty()) EmptyText("هنوز هشداری ندارید.")
            }
        }
        // Rules and alerts share one LazyColumn, whose keys must be unique across all items. The
        // prefixes keep a rule and an alert with the same id from clashing.
        items(rules, key = { "rule-${it.id}" }) { rule ->
            Card(colors = CardDefaults.cardColors(containerColor = Panel), elevation = CardDefaults.cardElevation(1.dp)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(rule.summary, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text("سال ${rule.minYear ?: "آزاد"} تا ${rule.maxYear ?: "آزاد"} · ${radarPrice(rule.maxPrice, rule.currency)} تا · ${if (rule.included) "فعال" else "متوقف"}", fontSize = 13.sp)
                    OutlinedButton({ deleting = rule }, enabled = !busy) { Text("حذف این قاعده") }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("آخرین تطبیق‌ها (${alerts.size})", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
                if (loaded && alerts.isEmpty()) EmptyText("تطابقی ثبت نشده است.")
            }
        }
        // A card whose car is null is shown as a removed match, and tapping it does nothing.
        items(alerts, key = { "alert-${it.id}" }) { alert ->
            Card(Modifier.clickable { alert.car?.let(onListing) }, colors = CardDefaults.cardColors(containerColor = Panel), elevation = CardDefaults.cardElevation(1.dp)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(alert.car?.let { "${it.brand} ${it.model} ${it.modelYear}" } ?: "تطابق حذف‌شده", fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(radarPrice(alert.car?.price, alert.car?.currency ?: "IRR"), color = Green, fontWeight = FontWeight.Black)
                    Text("${alert.payload?.replace("_", " ") ?: "گروهی"} · ${alert.createdAt ?: ""}", color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                }
            }
        }
    }
    deleting?.let { rule ->
        AlertDialog({ deleting = null }, confirmButton = {
            TextButton(onClick = {
                deleting = null
                go {
                    val userId = latestSession.value.userId
                    // rule was captured when the dialog opened, so clearing deleting before this
                    // runs does not lose which rule to delete.
                    sessionRecovery.mutate(userId) { api.radarDelete(it, rule.id) }
                    reload()
                }
            }, enabled = !busy) { Text("حذف", color = MaterialTheme.colorScheme.error) }
        }, dismissButton = { TextButton({ deleting = null }) { Text("انصراف") } }, text = { Text("حذف دائمی قاعده؟") }, title = { Text("حذف قاعده") })
    }
}

@Composable
private fun RadarChoice(label: String, checked: Boolean, enabled: Boolean, onCheck: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked, onCheck, enabled = enabled); Text(label) }
}

/**
 * An IRR amount is divided by ten and labelled in toman, so "1500000" IRR shows as ۱۵۰٬۰۰۰ تومان
 * in Persian digits. Other currencies show the number unchanged followed by the currency code. A
 * null or unparseable value falls back to "نامشخص".
 */
private fun radarPrice(value: String?, currency: String) = try { checkNotNull(value) { "missing" }; val number = BigDecimal(value); NumberFormat.getNumberInstance(Locale("fa", "IR")).format(if (currency == "IRR") number.divide(BigDecimal.TEN) else number) + if (currency == "IRR") " تومان" else " $currency" } catch (e: Exception) { "نامشخص" }
