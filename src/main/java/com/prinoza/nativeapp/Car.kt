/*
 * Describes one vehicle listing with its seller, location, condition and review data, and turns
 * the stored price string into a label formatted for the fa-IR locale.
 */
package com.prinoza.nativeapp

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

data class Car(
    val id: String,
    val userId: String,
    val title: String,
    val make: String,
    val model: String,
    val trim: String,
    val year: Int,
    val mileageKm: Int?,
    val price: String?,
    val priceNegotiable: Boolean,
    val currency: String,
    val country: String,
    val city: String,
    val description: String,
    val vehicleStatus: String,
    val listingStatus: String,
    val imagePaths: List<String>,
    val sellerPhone: String,
    val condition: VehicleCondition = VehicleCondition(),
    val review: PelakApi.RevisionNotice? = null,
    val submitted: Boolean = false,
    val publishedAt: String? = null,
) {
    /**
     * The first image is the cover, and this is null when the list is empty.
     */
    val imagePath: String? get() = imagePaths.firstOrNull()

    fun priceLabel(): String {
        // A negotiable flag wins even when a price is set, so the negotiable label is shown.
        if (priceNegotiable || price == null) return "قیمت توافقی"
        return try {
            // A non-numeric price makes BigDecimal throw, and the catch then returns the
            // unknown-price label.
            val raw = BigDecimal(price)
            // Rial prices are shown in tomans (one toman is ten rials).
            val value = if (currency == "IRR") raw.divide(BigDecimal.TEN) else raw
            // For example, IRR 1500000 becomes 150000 with the toman suffix, while other
            // currencies keep their code as the suffix.
            NumberFormat.getNumberInstance(Locale("fa", "IR")).format(value) +
                if (currency == "IRR") " تومان" else " $currency"
        } catch (_: Exception) {
            "قیمت نامشخص"
        }
    }
}
