/*
 * Checks typed prices and compares them with a storage ceiling. normalizeListingPrice gives an
 * ASCII decimal string, which can be empty or ".", for the caller to turn into a BigDecimal for
 * listingPriceExceedsStorage.
 */
package com.prinoza.nativeapp

import java.math.BigDecimal
import java.math.RoundingMode

const val ListingPriceLimitMessage = "قیمت باید کمتر از 100,000,000,000 تومان باشد. مبلغ را به تومان وارد کن."

/**
 * The bound is inclusive: 99999999999.9995 rounds up to it and counts as exceeding.
 */
private val TomanStorageLimit = BigDecimal("100000000000")

/**
 * Compares the price, rounded to three fractional digits, against the Toman storage limit.
 */
fun listingPriceExceedsStorage(price: BigDecimal?): Boolean =
    price != null && price.setScale(3, RoundingMode.HALF_UP) >= TomanStorageLimit

fun normalizeListingPrice(value: String): String? {
    val builder = StringBuilder()
    value.forEach { char ->
        val digit = Character.digit(char, 10)
        when {
            digit >= 0 -> builder.append(digit)
            char == '.' || char == '٫' -> builder.append('.')
            // Commas, Arabic separators and whitespace are dropped; any other character rejects
            // the whole input.
            char == ',' || char == '٬' || char.isWhitespace() -> Unit
            else -> return null
        }
    }
    val normalized = builder.toString()
    // Rejects a second dot, so "1.2.3" gives null.
    return normalized.takeIf { it.matches(Regex("""[0-9]*(\.[0-9]*)?""")) }
}
