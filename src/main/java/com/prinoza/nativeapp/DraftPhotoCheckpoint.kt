package com.prinoza.nativeapp

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owner-scoped persistence of a draft's photo list, the last attached server paths and any
 * uncertain attachment batches. Entries are stored under "owner:draft" in private preferences.
 */
class DraftPhotoCheckpoint(context: Context, owner: String) {
    private val prefs = context.getSharedPreferences("pelak_draft_photo_checkpoints", Context.MODE_PRIVATE)
    /**
     * Keys carry the owner, so owners sharing the preference file never read each other's drafts.
     */
    private val owner = owner
    /**
     * For example, owner "u1" and draft "d7" give the key "u1:d7".
     */
    private fun key(draft: String) = "$owner:$draft"

    /**
     * Writes synchronously with commit(); throws if SharedPreferences does not report a
     * successful commit.
     */
    fun save(draft: String, photos: List<DraftPhoto>, lastAttached: List<String>, uncertainAttachments: List<List<String>> = emptyList()) {
        // At most 8 photos and 8 attached paths; restore enforces the same caps.
        require(photos.size <= 8 && lastAttached.size <= 8)
        val array = JSONArray()
        // A null uri or path is stored as an empty string; restore turns blanks back into null.
        photos.forEach { photo ->
            array.put(
                JSONObject()
                    .put("id", photo.id)
                    .put("uri", photo.uri?.toString().orEmpty())
                    .put("path", photo.path.orEmpty())
                    .put("rotation", photo.rotation)
            )
        }
        // At most 3 uncertain batches of at most 8 paths each, mirrored by restore.
        require(uncertainAttachments.size <= 3 && uncertainAttachments.all { it.size <= 8 })
        val uncertain = JSONArray()
        uncertainAttachments.forEach { batch -> uncertain.put(JSONArray(batch)) }
        val persisted = JSONObject()
            .put("photos", array)
            .put("attached", JSONArray(lastAttached))
            .put("uncertain", uncertain)
        // commit() blocks until the write finishes; a false result throws IllegalStateException.
        check(prefs.edit().putString(key(draft), persisted.toString()).commit()) { "ذخیره محلی صف عکس ناموفق بود" }
    }

    /**
     * The server array is compared to the stored attached paths, the restored photos' paths and
     * each stored uncertain batch. Returns null when nothing matches or the stored data is invalid.
     */
    fun restore(draft: String, serverPaths: List<String>): List<DraftPhoto>? {
        val raw = prefs.getString(key(draft), null) ?: return null
        // A parse error, missing key or failed require gives null instead of throwing.
        return runCatching {
            val state = JSONObject(raw)
            val photos = state.getJSONArray("photos")
            val rawAttached = state.getJSONArray("attached")
            require(photos.length() <= 8 && rawAttached.length() <= 8)
            val rawPaths = List(rawAttached.length()) { rawAttached.getString(it) }
            val restored = List(photos.length()) { item ->
                photos.getJSONObject(item).run {
                    DraftPhoto(
                        getString("id"),
                        getString("uri").takeIf(String::isNotBlank)?.let(Uri::parse),
                        getString("path").takeIf(String::isNotBlank),
                        getInt("rotation")
                    )
                }
            }
            // Photos without a path are skipped, so previews can be shorter than restored.
            val previews = restored.mapNotNull(DraftPhoto::path)
            // An entry without "uncertain" counts as having no batches.
            val uncertainArray = state.optJSONArray("uncertain") ?: JSONArray()
            require(uncertainArray.length() <= 3)
            val uncertain = List(uncertainArray.length()) { item ->
                val nested = uncertainArray.getJSONArray(item)
                require(nested.length() <= 8)
                List(nested.length()) { nestedItem -> nested.getString(nestedItem) }
            }
            // The server list must exactly match one stored list; a partial subset does not count.
            if (serverPaths == rawPaths || serverPaths == previews || serverPaths in uncertain) restored else null
        }.getOrNull()
    }

    /**
     * The commit result is ignored, so unlike save, a failed removal never throws.
     */
    fun clear(draft: String) { prefs.edit().remove(key(draft)).commit() }
}
