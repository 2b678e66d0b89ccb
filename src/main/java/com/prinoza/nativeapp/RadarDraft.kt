package com.prinoza.nativeapp

/** A new radar rule as the form holds it; the one city is sent as a one-element set. */
data class RadarDraft(
    val make: String,
    val model: String,
    val cities: Set<String>,
    val budget: Long?,
    val notifyNewAlert: Boolean,
    val notifyPriceDrop: Boolean,
    val notifyDevice: Boolean,
)

/** The server's rules and alerts, read together so the panel replaces both lists at once. */
data class RadarSnapshot(val rules: List<RadarRule>, val alerts: List<RadarAlert>)
