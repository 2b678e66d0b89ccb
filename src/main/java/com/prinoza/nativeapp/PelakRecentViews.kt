/*
 * Stores each user's recently viewed listing ids as a JSON array in SharedPreferences, newest
 * first and capped at 50.
 */
package com.prinoza.nativeapp

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class PelakRecentViews(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("pelak_recent_views", Context.MODE_PRIVATE)
    /**
     * A null user id maps to the shared "guest" key.
     */
    private fun key(userId: String?) = "recent_" + (userId ?: "guest")

    fun ids(userId: String?): List<String> = runCatching {
        val array = JSONArray(prefs.getString(key(userId), "[]") ?: "[]")
        // Only 36-character hex-or-dash entries are kept; unparsable JSON yields an empty list.
        List(array.length()) { array.getString(it) }.filter { it.matches(Regex("[0-9a-fA-F-]{36}")) }.distinct().take(50)
    }.getOrDefault(emptyList())

    fun record(userId: String?, listingId: String) {
        if (!listingId.matches(Regex("[0-9a-fA-F-]{36}"))) return
        // Re-recording an id already in third place moves it to the front, and `distinct` drops
        // the old copy.
        val next = (listOf(listingId) + ids(userId)).distinct().take(50)
        prefs.edit().putString(key(userId), JSONArray(next).toString()).apply()
    }

    fun clear(userId: String?) = prefs.edit().remove(key(userId)).apply()
}
