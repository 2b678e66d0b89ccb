/*
 * Persists one session as five keys in a private SharedPreferences file and reads it back. load
 * returns null unless the access token, user id and refresh token are all present. saveSession
 * writes the store before it sets the Compose state, so a session the UI shows has already been
 * handed to the preferences.
 */
package com.prinoza.nativeapp

import android.content.Context
import androidx.compose.runtime.MutableState

/** Keeps the signed-in session across restarts in private preferences. */
class PelakSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("pelak_native_session", Context.MODE_PRIVATE)

    /** Null when nothing is stored or a field is missing. */
    fun load(): PelakSession? {
        val access = prefs.getString("access_token", null) ?: return null
        // A missing email becomes empty and a missing expiry becomes 0, which
        // PelakSessionRecovery.fresh treats as already expired.
        return PelakSession(
            accessToken = access,
            userId = prefs.getString("user_id", null) ?: return null,
            email = prefs.getString("email", null).orEmpty(),
            refreshToken = prefs.getString("refresh_token", null) ?: return null,
            expiresAtMs = prefs.getLong("expires_at_ms", 0),
        )
    }

    fun save(session: PelakSession) {
        prefs.edit().putString("access_token", session.accessToken).putString("user_id", session.userId)
            .putString("email", session.email).putString("refresh_token", session.refreshToken)
            .putLong("expires_at_ms", session.expiresAtMs).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}

/** Stores the session first, then shows it. */
internal fun saveSession(store: PelakSessionStore, sessionState: MutableState<PelakSession?>, session: PelakSession) {
    store.save(session)
    sessionState.value = session
}
