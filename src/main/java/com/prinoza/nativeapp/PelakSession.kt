package com.prinoza.nativeapp

/**
 * Holds a signed-in user's tokens, identity and access-token expiry in milliseconds.
 */
data class PelakSession(
    val accessToken: String,
    val userId: String,
    val email: String,
    val refreshToken: String,
    val expiresAtMs: Long,
)
