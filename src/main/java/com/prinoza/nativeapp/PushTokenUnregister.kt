/*
 * Removes this device's push token from the server for the given session, then always discards it
 * locally.
 */
package com.prinoza.nativeapp

import android.content.Context

internal class PushTokenUnregister(
    private val context: Context,
    private val api: PelakApi,
    private val current: PelakSession
) {
    suspend fun unregister() {
        val token = PelakPush.lastToken(context)
        if (!token.isNullOrBlank()) {
            // Server errors are swallowed so that the local discard below still runs.
            runCatching { api.unregisterPush(current, token) }
        }
        PelakPush.discardLocalToken(context)
    }
}
