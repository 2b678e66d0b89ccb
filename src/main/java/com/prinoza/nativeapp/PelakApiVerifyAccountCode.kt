/*
 * Exchanges an emailed code at the auth verify endpoint, with type recovery or email, and builds
 * the session from the reply via newSession.
 */
package com.prinoza.nativeapp

import org.json.JSONObject

internal suspend fun PelakApi.verifyAccountCode(recovery: Boolean, email: String, code: String): PelakSession {
    val type = if (recovery) "recovery" else "email"
    val response = JSONObject(perform("/auth/v1/verify", "POST",
        JSONObject().put("email", email).put("token", code).put("type", type)))
    return newSession(response, email)
}
