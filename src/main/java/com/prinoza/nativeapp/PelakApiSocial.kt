/*
 * Calls the social RPC with an allowlisted action. Every action except status, stats and comments
 * needs a session. Returns the parsed JSON value, whether object or not.
 */
package com.prinoza.nativeapp

import org.json.JSONObject
import org.json.JSONTokener

suspend fun PelakApi.social(action: String, data: JSONObject? = null, session: PelakSession?): Any? {
    require(action in setOf("status","stats","vote","comments","post","like","report","delete_own","owner_hide","owner_block","my_profile","save_profile","my_blocks","unblock"))
    if (action !in setOf("status","stats","comments")) requireNotNull(session)
    val body = JSONObject().put("p_action", action).put("p_data", data)
    val raw = perform("/rest/v1/rpc/pelak_social_api_v1", "POST", body, session?.accessToken)
    val parsed = JSONTokener(raw).nextValue()
    // An object whose ok is false throws. A missing ok, or a non-object, passes.
    if (parsed is JSONObject) check(!(parsed.has("ok") && !parsed.optBoolean("ok")))
    return parsed
}
