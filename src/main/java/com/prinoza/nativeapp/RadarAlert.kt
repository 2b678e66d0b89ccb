/*
 * Immutable record of one radar alert: listing, prices, currency, time and read flag.
 */
package com.prinoza.nativeapp

data class RadarAlert(
    val id: String,
    val radarId: String,
    val listingId: String,
    val kind: String,
    val oldPrice: String?,
    val newPrice: String?,
    val currency: String,
    val observedAt: String,
    val isRead: Boolean
)
