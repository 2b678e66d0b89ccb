/*
 * Holds one market alert's filters and notification switches, and summarizes the filters in
 * Persian.
 */
package com.prinoza.nativeapp

import java.text.NumberFormat
import java.util.Locale

/** یک قانون «هشدار بازار». */
data class RadarRule(
    val id: String,
    val slot: Int,
    val make: String,
    val model: String,
    val city: String,
    val budget: Long?,
    val active: Boolean,
    val notifyNew: Boolean,
    val notifyDrop: Boolean,
    val notifyDevice: Boolean,
) {
    /** خلاصهٔ فارسی قانون. */
    fun label(): String {
        // Skips blank fields and a null budget; the budget gets fa-IR digit grouping and a toman
        // suffix.
        val parts = listOf(
            make.takeIf { it.isNotBlank() },
            model.takeIf { it.isNotBlank() },
            city.takeIf { it.isNotBlank() },
            budget?.let { "${NumberFormat.getNumberInstance(Locale("fa", "IR")).format(it)} تومان" },
        ).filterNotNull().joinToString(" — ")
        // With no filters set, the all-cars label is returned.
        return parts.ifBlank { "همه خودروها" }
    }
}
