/*
 * Holds raw text filters for vehicle specs and applies them two ways: parameters() builds
 * query-string filter fragments, and matches() checks one VehicleCondition in memory by the same
 * rules. Both call valid() first, so an inverted range gives no results.
 */
package com.prinoza.nativeapp

import java.math.BigDecimal

data class VehicleSpecFilters(
    val minCc: String = "",
    val maxCc: String = "",
    val minHp: String = "",
    val maxHp: String = "",
    val body: String = "",
    val technical: String = "",
    val comprehensive: String = "",
    val thirdParty: String = ""
) {
    private fun number(value: String): BigDecimal? =
        normalizedSpecNumber(value).toBigDecimalOrNull()

    /**
     * The min/max ordering checks run only when both sides parse, so one filled bound never fails
     * on order; the !! calls come only after both null checks.
     */
    fun valid(): Boolean =
        validVehicleNumbers(normalizedSpecNumber(minCc), normalizedSpecNumber(minHp)) &&
            validVehicleNumbers(normalizedSpecNumber(maxCc), normalizedSpecNumber(maxHp)) &&
            ((number(minCc) == null) || (number(maxCc) == null) || number(minCc)!! <= number(maxCc)!!) &&
            ((number(minHp) == null) || (number(maxHp) == null) || number(minHp)!! <= number(maxHp)!!)

    private fun choices() = listOf(
        Triple("body_condition", body, BodyConditions),
        Triple("technical_condition", technical, TechnicalConditions),
        Triple("comprehensive_insurance", comprehensive, InsuranceConditions),
        Triple("third_party_insurance", thirdParty, InsuranceConditions)
    )

    private fun StringBuilder.appendBound(key: String, operator: String, value: String) {
        // A bound that does not parse adds nothing; toPlainString keeps a value such as 1E+3 from
        // reaching the query in exponent form.
        number(value)?.let { append("&$key=$operator.${it.toPlainString()}") }
    }

    fun parameters(): String = buildString {
        // Invalid filters yield a condition that matches no rows.
        if (!valid()) {
            append("&id=is.null")
            return@buildString
        }
        appendBound("engine_cc", "gte", minCc)
        appendBound("engine_cc", "lte", maxCc)
        appendBound("engine_power_hp", "gte", minHp)
        appendBound("engine_power_hp", "lte", maxHp)
        val unknownConditions = mutableListOf<String>()
        // Choices that are not label keys add no filter; "unknown" is collected separately rather
        // than appended.
        choices().forEach { (column, value, labels) ->
            if (value == "unknown") {
                unknownConditions += "or($column.eq.unknown,$column.is.null)"
            } else if (labels.containsKey(value)) {
                append("&$column=eq.$value")
            }
        }
        if (unknownConditions.isNotEmpty()) {
            // With body and technical both "unknown" this appends
            // &and=(or(body_condition.eq.unknown,body_condition.is.null),or(technical_condition.eq.unknown,technical_condition.is.null)).
            append("&and=(${unknownConditions.joinToString(",")})")
        }
    }

    /**
     * A blank bound passes; a non-blank bound that does not parse, or a spec with no value, fails.
     */
    private fun matchesBound(raw: String, actual: BigDecimal?, atLeast: Boolean): Boolean {
        if (raw.isBlank()) return true
        val limit = number(raw) ?: return false
        return actual?.let { if (atLeast) it >= limit else it <= limit } ?: false
    }

    /**
     * "unknown" accepts a null or "unknown" field, like the or(...) query clause.
     */
    private fun matchesChoice(value: String, actual: String?, labels: Map<String, String>): Boolean =
        if (value == "unknown") actual == null || actual == "unknown"
        else !labels.containsKey(value) || value == actual

    fun matches(spec: VehicleCondition): Boolean {
        // Mirrors the id=is.null clause that parameters() emits for invalid filters.
        if (!valid()) return false
        val cc = spec.engineCc?.toBigDecimal()
        val power = spec.powerHp?.toBigDecimalOrNull()
        return matchesBound(minCc, cc, true) &&
            matchesBound(maxCc, cc, false) &&
            matchesBound(minHp, power, true) &&
            matchesBound(maxHp, power, false) &&
            matchesChoice(body, spec.body, BodyConditions) &&
            matchesChoice(technical, spec.technical, TechnicalConditions) &&
            matchesChoice(comprehensive, spec.comprehensive, InsuranceConditions) &&
            matchesChoice(thirdParty, spec.thirdParty, InsuranceConditions)
    }
}
