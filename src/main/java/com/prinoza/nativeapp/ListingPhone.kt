/*
 * Turns typed phone numbers into E.164 strings, formats stored ones back to national form, and
 * resolves free-text country names to ISO region codes. A caller gets a region from region(),
 * which looks names up in the lazily built aliases table, then passes it to callingCode, normalize
 * or nationalDisplay. phoneUtil and aliases are built once, on first use, under a lock.
 */
package com.prinoza.nativeapp

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import java.util.Locale

object ListingPhone {
    private val phoneUtil: PhoneNumberUtil by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        PhoneNumberUtil.getInstance()
    }
    /**
     * Plus sign, non-zero first digit, 8 to 15 digits in all; "+989121234567" has 12 and passes.
     */
    private val international = Regex("""^\+[1-9][0-9]{7,14}$""")
    /**
     * Strips whitespace, parentheses, dots, hyphens, no-break and narrow spaces, and bidirectional
     * marks before any length check.
     */
    private val separators = Regex("""[\s().\-\u00A0\u200E\u200F\u202F\u2066-\u2069]""")
    /**
     * A cheap pre-check of at most 17 digits with an optional plus, run before the library parse.
     */
    private val input = Regex("""^\+?[0-9]{1,17}$""")

    // First listed name of each of the first four countries.
    val preferredCountries: List<String>
        get() = countries.values.take(4).map { it.first() }

    /**
     * mapOf keeps insertion order, so reordering entries changes which four preferredCountries
     * returns.
     */
    private val countries = mapOf(
        "IR" to listOf("ایران", "Iran"),
        "AE" to listOf("امارات", "امارات متحده عربی", "UAE", "United Arab Emirates"),
        "OM" to listOf("عمان", "Oman"),
        "GE" to listOf("گرجستان", "Georgia", "საქართველო"),
        "TR" to listOf("ترکیه", "Turkey", "Türkiye"),
        "IQ" to listOf("عراق", "Iraq"),
        "AM" to listOf("ارمنستان", "Armenia"),
        "AZ" to listOf("آذربایجان", "Azerbaijan"),
    )

    /**
     * Holds each ISO code and its English, Persian and Arabic display names, all keyed through
     * countryKey.
     */
    private val aliases: Map<String, String> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val values = mutableMapOf<String, String>()
        for (code in Locale.getISOCountries()) {
            val locale = Locale("", code)
            listOf(code, locale.getDisplayCountry(Locale.ENGLISH), locale.getDisplayCountry(Locale("fa")), locale.getDisplayCountry(Locale("ar")))
                .forEach { values[countryKey(it)] = code }
        }
        // Runs after the locale names, so a curated name overrides any locale name that folds to
        // the same key.
        countries.forEach { (code, names) -> names.forEach { values[countryKey(it)] = code } }
        values
    }

    /**
     * " United Arab Emirates" and "unitedarabemirates" give the same key; Arabic yeh and kaf fold
     * to their Persian forms so either keyboard matches.
     */
    private fun countryKey(value: String): String {
        return value.trim()
            .lowercase()
            .replace('ي', 'ی')
            .replace('ك', 'ک')
            .replace("\u200C", "")
            .replace(" ", "")
    }

    fun region(country: String): String? {
        return aliases[countryKey(country)]
    }

    /**
     * getCountryCodeForRegion returns 0 for an unknown region, which becomes null here; "IR" gives
     * "+98".
     */
    fun callingCode(region: String?): String? {
        if (region == null) return null
        return phoneUtil.getCountryCodeForRegion(region).takeIf { it > 0 }?.let { "+$it" }
    }

    fun normalize(number: String, region: String?): String? {
        // Any Unicode decimal digit, such as a Persian one, becomes ASCII, and other characters
        // stay for the next steps; "00 98 912" becomes "+98912".
        val raw = number.map { char -> char.digitToIntOrNull()?.digitToChar() ?: char }.joinToString("")
            .replace(separators, "")
            .let { if (it.startsWith("00")) "+${it.drop(2)}" else it }
        if (!raw.matches(input)) return null
        // A number that already has a plus only gets the format check; the region is ignored and
        // the library does not validate it.
        if (raw.startsWith("+")) return raw.takeIf { it.matches(international) }
        if (region == null) return null
        return try {
            // The parse and the region-validity check both require the number to belong to the
            // given region; a parse failure yields null.
            val parsed = phoneUtil.parse(raw, region)
            if (phoneUtil.isValidNumberForRegion(parsed, region)) {
                phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164).takeIf { it.matches(international) }
            } else null
        } catch (_: NumberParseException) { null }
    }

    fun nationalDisplay(number: String, region: String?): String {
        // Only plus-prefixed numbers go to the library, since parsing with a null region needs the
        // plus.
        if (region == null || !number.startsWith("+")) return number
        return try {
            val parsed = phoneUtil.parse(number, null)
            if (phoneUtil.isValidNumberForRegion(parsed, region)) {
                // A number from another region, or one that fails to parse, comes back unchanged.
                phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL).replace(separators, "")
            } else {
                number
            }
        } catch (_: NumberParseException) {
            number
        }
    }
}
