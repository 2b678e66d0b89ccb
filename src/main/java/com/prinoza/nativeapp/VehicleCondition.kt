/*
 * Holds a vehicle's engine figures and condition codes. It reads them from a JSON object and
 * writes them back under the same keys. It also turns them into Persian label rows for display.
 * The three code-to-label maps supply the row labels, and two helpers normalize digits and
 * range-check engine figures typed as text.
 */
package com.prinoza.nativeapp

import java.math.BigDecimal
import org.json.JSONObject

/**
 * engineCc is held as an Int, while powerHp keeps the text as entered, so a value like 12.50
 * appears unchanged in rows.
 */
data class VehicleCondition(
    val engineCc: Int? = null,
    val powerHp: String? = null,
    val body: String? = null,
    val technical: String? = null,
    val comprehensive: String? = null,
    val thirdParty: String? = null
) {
    /**
     * Nulls become JSONObject.NULL so every key is always written; powerHp must parse as a
     * decimal, since other text makes toBigDecimal throw NumberFormatException.
     */
    fun applyTo(json: JSONObject): JSONObject = json
        .put("engine_cc", engineCc ?: JSONObject.NULL)
        .put("engine_power_hp", powerHp?.toBigDecimal() ?: JSONObject.NULL)
        .put("body_condition", body ?: JSONObject.NULL)
        .put("technical_condition", technical ?: JSONObject.NULL)
        .put("comprehensive_insurance", comprehensive ?: JSONObject.NULL)
        .put("third_party_insurance", thirdParty ?: JSONObject.NULL)

    fun rows(): List<Pair<String, String>> {
        // A code missing from the map, such as "rusty", falls back to the same unknown label as
        // null.
        fun label(map: Map<String, String>, value: String?): String =
            value?.let { map[it] } ?: "نامشخص"

        return listOf(
            "حجم موتور" to (engineCc?.let { "$it سی‌سی" } ?: "نامشخص"),
            "قدرت موتور" to (powerHp?.let { "$it اسب بخار" } ?: "نامشخص"),
            "وضعیت بدنه" to label(BodyConditions, body),
            "وضعیت فنی" to label(TechnicalConditions, technical),
            "بیمه بدنه" to label(InsuranceConditions, comprehensive),
            "بیمه شخص ثالث" to label(InsuranceConditions, thirdParty)
        )
    }

    companion object {
        fun fromJson(json: JSONObject): VehicleCondition {
            // JSON null, an absent key and blank text all give null; optString turns a number 1600
            // into "1600", which toIntOrNull reads back, while 1600.0 becomes "1600.0" and yields
            // null.
            fun text(key: String): String? =
                if (json.isNull(key)) null else json.optString(key).takeIf(String::isNotBlank)

            return VehicleCondition(
                engineCc = text("engine_cc")?.toIntOrNull(),
                powerHp = text("engine_power_hp"),
                body = text("body_condition"),
                technical = text("technical_condition"),
                comprehensive = text("comprehensive_insurance"),
                thirdParty = text("third_party_insurance")
            )
        }
    }
}

/**
 * An explicit "unknown" code shows the same label as a missing value.
 */
val BodyConditions = linkedMapOf(
    "clean" to "سالم و بدون رنگ",
    "minor_paint" to "یک یا دو قطعه رنگ",
    "painted" to "چند قطعه یا تمام‌رنگ",
    "panel_replaced" to "قطعه تعویض‌شده",
    "accident" to "تصادفی",
    "unknown" to "نامشخص"
)
val TechnicalConditions = linkedMapOf(
    "healthy" to "سالم",
    "needs_service" to "نیازمند سرویس",
    "needs_repair" to "نیازمند تعمیر",
    "unknown" to "نامشخص"
)
val InsuranceConditions = linkedMapOf(
    "valid" to "دارای اعتبار",
    "expired" to "منقضی شده",
    "none" to "ندارد",
    "unknown" to "نامشخص"
)

// Converts Persian and Arabic-Indic digits and the Arabic decimal separator to ASCII.
fun normalizedSpecNumber(raw: String) = raw.map { char ->
    when (char.code) {
        in 0x06F0..0x06F9 -> ('0'.code + char.code - 0x06F0).toChar()
        in 0x0660..0x0669 -> ('0'.code + char.code - 0x0660).toChar()
        0x066B -> '.'
        else -> char
    }
}.joinToString("")

// Blank values are accepted; otherwise cc must be 1..20000 and hp 1..3000 with at most two decimals.
fun validVehicleNumbers(cc: String, hp: String): Boolean =
    (cc.isBlank() || cc.toIntOrNull()?.let { it in 1..20_000 } == true) &&
        (hp.isBlank() || hp.toBigDecimalOrNull()?.let { value ->
            value >= BigDecimal.ONE &&
                value <= BigDecimal("3000") &&
                value.stripTrailingZeros().scale() <= 2
        } == true)
