/*
 * Validates and sends one radar rule as a JSON row insert, authorised with the session token, and
 * fails unless the server returns exactly one saved row.
 */
package com.prinoza.nativeapp

import org.json.JSONArray
import org.json.JSONObject

suspend fun PelakApi.saveRadar(
    slot: Int, newAlert: Boolean, dropAlert: Boolean,
    budget: Long?, make: String, model: String, city: String,
    deviceAlert: Boolean, session: PelakSession,
) {
    // Rejects the call before any request if the slot is outside 1..20, both alert flags are off,
    // or a budget is outside 1 to 10^12.
    require(slot in 1..20 && (newAlert || dropAlert) &&
            (budget == null || budget in 1..1_000_000_000_000L))
    val body = JSONObject().put("slot", slot).put("make", make.trim().take(80))
        .put("model", model.trim().take(80)).put("city", city.trim().take(80))
        .put("max_budget_toman", budget ?: JSONObject.NULL)
        .put("notify_new", newAlert).put("notify_price_drop", dropAlert)
        .put("notify_device", deviceAlert)
    val saved = JSONArray(perform(
        "/rest/v1/pelak_radar_rules?select=id", "POST", body, session.accessToken))
    check(saved.length() == 1)
}
