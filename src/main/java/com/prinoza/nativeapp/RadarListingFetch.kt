/*
 * Looks up the listing an alert points to, passing it to onListing, or setting message when the
 * lookup returns null.
 */
package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState

internal class RadarListingFetch(
    private val api: PelakApi,
    private val alert: RadarAlert,
    private val onListing: (Car) -> Unit,
    private val message: MutableState<String>,
) {
    suspend fun run() {
        val car = api.radarListing(alert.listingId)
        if (car == null) {
            message.value = "آگهی دیگر در دسترس نیست."
        } else {
            onListing(car)
        }
    }
}
