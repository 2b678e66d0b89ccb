/*
 * Renders the radar form as a composable held in a class. Text fields and choices write straight
 * into the caller's MutableState holders, and the save and refresh buttons run API calls through
 * runBusyAction. Both calls pass the session through sessionRecovery.authorized. On success, each
 * replaces rules and alerts with the returned snapshot and sets loaded. budgetValue and budgetOK
 * are plain values fixed at construction, so they follow the budget text only if the caller builds
 * a new instance. Every input is disabled while busy is true.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope

internal class RadarPanelContent(
    private val currentSession: State<PelakSession?>,
    private val loaded: MutableState<Boolean>,
    private val rules: MutableState<List<RadarRule>>,
    private val alerts: MutableState<List<RadarAlert>>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val make: MutableState<String>,
    private val model: MutableState<String>,
    private val city: MutableState<String>,
    private val budget: MutableState<String>,
    private val newAlert: MutableState<Boolean>,
    private val dropAlert: MutableState<Boolean>,
    private val deviceAlert: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: PelakApi,
    private val sessionRecovery: PelakSessionRecovery,
    private val budgetValue: Long?,
    private val budgetOK: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Each free-text field is cut to 80 characters on every edit, so longer pastes are
        // silently truncated.
        OutlinedTextField(make.value, onValueChange = { make.value = it.take(80) }, label = { Text("برند") }, singleLine = true, enabled = !busy.value, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(model.value, onValueChange = { model.value = it.take(80) }, label = { Text("مدل") }, singleLine = true, enabled = !busy.value, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(city.value, onValueChange = { city.value = it.take(80) }, label = { Text("شهر") }, singleLine = true, enabled = !busy.value, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            budget.value,
            onValueChange = { value -> budget.value = value.mapNotNull(Char::digitToIntOrNull).joinToString("").take(7) },
            label = { Text("سقف بودجه") },
            singleLine = true,
            isError = !budgetOK,
            enabled = !busy.value,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )

        RadarChoice("آگهی جدید", newAlert.value, !busy.value) { newAlert.value = it }
        RadarChoice("کاهش قیمت", dropAlert.value, !busy.value) { dropAlert.value = it }
        RadarChoice("ارسال اعلان به گوشی (اختیاری)", deviceAlert.value, !busy.value) { deviceAlert.value = it }
        Text(
            "برای دریافت روی گوشی، مجوز اعلان را در حساب من فعال کنید. دریافت واقعی اعلان هنوز در مرحله آزمایش است.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Save is enabled only after a load, with a valid budget, with the new-ad or price-drop
        // choice on, and with fewer than 20 rules. For example, with 20 rules saved it stays
        // disabled, and turning on only the device choice does not enable it.
        Button(
            onClick = {
                runBusyAction(scope, busy, message) {
                    // The single city is sent as a one-element set, and the budget is the
                    // caller-parsed budgetValue, which may be null.
                    val snapshot = api.radarCreate(
                        sessionRecovery.authorized(currentSession.value),
                        RadarDraft(
                            make = make.value,
                            model = model.value,
                            cities = setOf(city.value),
                            budget = budgetValue,
                            notifyNewAlert = newAlert.value,
                            notifyPriceDrop = dropAlert.value,
                            notifyDevice = deviceAlert.value,
                        )
                    )
                    // Rules and alerts are taken from the server's snapshot rather than adding the
                    // draft locally, so the lists match what the server returned.
                    rules.value = snapshot.rules
                    alerts.value = snapshot.alerts
                    loaded.value = true
                    // After a successful save the text fields clear and the choices return to
                    // new-ad on and the others off. The budget text is left as it is.
                    make.value = ""
                    model.value = ""
                    city.value = ""
                    newAlert.value = true
                    dropAlert.value = false
                    deviceAlert.value = false
                    message.value = "رادار برای همگام‌سازی با سرور ذخیره شد."
                }
            },
            enabled = loaded.value && !busy.value && budgetOK && (newAlert.value || dropAlert.value) && rules.value.size < 20,
            modifier = Modifier.fillMaxWidth()
        ) { Text("ذخیره رادار") }

        // Refresh needs only that nothing is busy, not loaded, so in this class it is the way
        // loaded first becomes true and save unlocks.
        OutlinedButton(
            onClick = {
                runBusyAction(scope, busy, message) {
                    val snapshot = api.radarAlerts(sessionRecovery.authorized(currentSession.value))
                    rules.value = snapshot.rules; alerts.value = snapshot.alerts; loaded.value = true
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("بازخوانی رادار") }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.value.isNotBlank()) Text(message.value)
    }
}
