/*
 * Looks up the support thread that a message belongs to: ids not shaped like a 36-character
 * hex-and-dash id return null, otherwise thread_id is read from the message row and matched
 * against supportThreads.
 */
package com.prinoza.nativeapp

import org.json.JSONArray

internal suspend fun PelakApi.supportThreadForMessage(id: String, session: PelakSession): SupportThread? {
    if (!id.matches(Regex("[a-fA-F0-9-]{36}"))) return null
    val rows = JSONArray(perform("/rest/v1/pelak_support_messages?select=thread_id&id=eq.$id", accessToken = session.accessToken))
    val threadId = rows.optJSONObject(0)?.optString("thread_id") ?: return null
    return supportThreads(session).firstOrNull { it.id == threadId }
}
