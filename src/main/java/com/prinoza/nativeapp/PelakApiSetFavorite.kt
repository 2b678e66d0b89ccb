/*
 * Adds or removes one favorite for the session's user: true inserts the user and listing pair, and
 * false deletes rows that match both.
 */
package com.prinoza.nativeapp

import android.net.Uri
import org.json.JSONObject

//  • درج=POST جدول/حذف=DELETE + فیلتر؛ Bearer کاربر JWT خودش.
suspend fun PelakApi.setFavorite(saved: Boolean, session: PelakSession, listingId: String) {
    if (saved) {
        perform("/rest/v1/pelak_favorites", "POST",
            JSONObject().put("user_id", session.userId).put("listing_id", listingId),
            session.accessToken)
    } else {
        // Both ids are URI-encoded so each stays a single filter value.
        perform(
            "/rest/v1/pelak_favorites?user_id=eq.${Uri.encode(session.userId)}" +
                "&listing_id=eq.${Uri.encode(listingId)}",
            "DELETE", null, session.accessToken)
    }
}
