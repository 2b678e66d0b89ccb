@file:JvmName("VehicleConditionKt")

package com.prinoza.nativeapp

import java.math.BigDecimal

/**
 * linkedMapOf keeps insertion order, so iteration follows the order written here. Each map also
 * has its own "unknown" code, separate from the null fallback in rows.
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
        // Only the Arabic decimal separator is mapped, and other characters pass through. For
        // example, "۱۲٫۵" becomes "12.5", while "1,600" stays as it is and then fails
        // validVehicleNumbers.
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
