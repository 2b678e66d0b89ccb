/*
 * Opens a listing from an activity row. It fetches the car by listing_id, marks the notification
 * read on the server, flags the row locally, then passes the car to onListing. Any failure sets
 * one message, and busy is cleared in finally.
 */
package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun markListingRead(
    api: PelakApi,
    row: JSONObject,
    session: PelakSession,
    onListing: (Car) -> Unit,
    activities: MutableState<List<JSONObject>>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // A null listing throws through error, so nothing is marked read when the car is
        // unavailable.
        val car = api.radarListing(row.optString("listing_id")) ?: error("Unavailable")
        api.socialProfile("mark_read", JSONObject().put("notification_id", row.optString("notification_id")), session)
        row.put("read_at", "read")
        // Reassign a copy so the state notices the changed row
        activities.value = activities.value.toList()
        onListing(car)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = "آگهی یا فعالیت در دسترس نیست."
    } finally {
        busy.value = false
    }
}
