/*
 * Turns the listing search form's text fields into a query-string fragment of
 * column=operator.value filters plus an order clause. parameters() appends them in a fixed order:
 * text matches, year and mileage bounds, currency and price, status, the spec filters' own
 * fragment, flags, then sort. Every numeric field goes through appendBound, which drops blank,
 * unparsable or negative input.
 */
package com.prinoza.nativeapp

import android.net.Uri
import java.math.BigDecimal

data class ListingFilters(val brand: String = "", val city: String = "", val minYear: String = "", val maxYear: String = "", val minMileage: String = "", val maxMileage: String = "", val minPrice: String = "", val maxPrice: String = "", val currency: String = "IRR", val status: String = "همه", val negotiable: Boolean = false, val photos: Boolean = false, val sort: String = "جدیدترین", val specs: VehicleSpecFilters = VehicleSpecFilters()) {
    fun parameters(): String = buildString {
        if (brand.isNotBlank()) {
            // Keeps only letters, digits, spaces and hyphens, caps the text at 80 characters and
            // URL-encodes it, so commas or parentheses can't break the or=(...) group.
            val q = Uri.encode(brand.replace(Regex("[^\\p{L}\\p{N} -]"), "").trim().take(80))
            append("&or=(make.ilike.*$q*,model.ilike.*$q*,trim.ilike.*$q*,title.ilike.*$q*)")
        }
        if (city.isNotBlank()) {
            val value = Uri.encode(city.replace(Regex("[^\\p{L}\\p{N} -]"), "").trim().take(80))
            append("&or=(city.ilike.*$value*,country.ilike.*$value*)")
        }
        appendBound(this, "year", "gte", minYear)
        appendBound(this, "year", "lte", maxYear)
        appendBound(this, "mileage_km", "gte", minMileage)
        appendBound(this, "mileage_km", "lte", maxMileage)
        // Price sorts also pin a currency, since prices in different currencies can't be ranked
        // together; unknown codes fall back to IRR.
        if (minPrice.isNotBlank() || maxPrice.isNotBlank() || sort in setOf("ارزان‌ترین", "گران‌ترین")) {
            val storedCurrency = currency.takeIf { it in setOf("IRR", "USD", "EUR", "AED", "OMR", "GEL") } ?: "IRR"
            append("&currency=eq.$storedCurrency")
            // IRR bounds are scaled by ten: a minimum of 500 becomes price=gte.5000.
            val displayPer = if (currency == "IRR") BigDecimal.TEN else BigDecimal.ONE
            appendBound(this, "price", "gte", minPrice, displayPer)
            appendBound(this, "price", "lte", maxPrice, displayPer)
        }
        if (status in setOf("ready", "abroad", "in_transit", "customs")) append("&vehicle_status=eq.$status")
        append(specs.parameters())
        if (negotiable) append("&price_negotiable=eq.true")
        // %7B%7D is an encoded {}, so this keeps only rows whose image_paths is not empty.
        if (photos) append("&image_paths=neq.%7B%7D")
        // id.desc breaks ties so rows with equal sort keys keep a stable order.
        append("&order=" + when (sort) {
            "ارزان‌ترین" -> "price.asc.nullslast"
            "گران‌ترین" -> "price.desc.nullslast"
            "جدیدترین مدل" -> "year.desc"
            "کم‌کارکردترین" -> "mileage_km.asc.nullslast"
            else -> "created_at.desc"
        } + ",id.desc")
    }

    private fun appendBound(builder: StringBuilder, column: String, operator: String, value: String, per: BigDecimal = BigDecimal.ONE) {
        val limit = value.cleanDigits().toBigDecimalOrNull()
        if (limit != null && limit >= BigDecimal.ZERO) builder.append("&$column=$operator.${limit.multiply(per).toPlainString()}")
    }

    /**
     * Rewrites each Unicode decimal digit as ASCII, so "۱۲" becomes "12" and parses.
     */
    private fun String.cleanDigits() = map { it.digitToIntOrNull()?.digitToChar() ?: it }.joinToString("")
}
