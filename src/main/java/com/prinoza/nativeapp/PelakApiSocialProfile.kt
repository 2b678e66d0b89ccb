/*
 * Uses the same RPC pattern for profile and inbox actions, always with a session. It returns the
 * parsed JSON and throws when an object carries ok false.
 */
package com.prinoza.nativeapp

import org.json.JSONObject
import org.json.JSONTokener

suspend fun PelakApi.socialProfile(action: String, data: JSONObject? = null, session: PelakSession): Any? {
    require(action in setOf("avatar", "avatar_save", "avatar_delete", "inbox", "mark_read"))
    val body = JSONObject().put("p_action", action).put("p_data", data)
    val raw = perform("/rest/v1/rpc/pelak_social_profile_v1", "POST", body, session.accessToken)
    val parsed = JSONTokener(raw).nextValue()
    if (parsed is JSONObject) check(!(parsed.has("ok") && !parsed.optBoolean("ok")))
    return parsed
}
