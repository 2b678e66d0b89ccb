package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Hands out a usable session of the signed-in user, refreshing it through the refresh token when it
 * expires. A refresh the server refuses calls [onReauthRequired] with the user id and throws
 * PelakReauthRequired; the stored session stays, so signing in again keeps the drafts.
 */
class PelakSessionRecovery(
    private val api: PelakApi,
    private val store: PelakSessionStore,
    private val session: MutableState<PelakSession?>,
    private val onReauthRequired: (String) -> Unit,
) {
    // Refresh tokens are single use, so one refresh runs at a time.
    private val lock = Mutex()

    /** The session of [userId], refreshed first when less than a minute of it is left. */
    suspend fun fresh(userId: String): PelakSession = lock.withLock {
        val current = current(userId)
        if (current.expiresAtMs - 60_000 > System.currentTimeMillis()) current else refresh(current)
    }

    suspend fun authorized(current: PelakSession?): PelakSession = fresh((current ?: throw PelakReauthRequired()).userId)

    /** Runs [block] with a fresh session; a 401 (token refused before anything ran) refreshes and runs it once more. */
    suspend fun <T> read(userId: String, block: suspend (PelakSession) -> T): T {
        val first = fresh(userId)
        return try {
            block(first)
        } catch (error: PelakHttpException) {
            if (error.status != 401) throw error
            block(lock.withLock { current(userId).let { if (it.accessToken == first.accessToken) refresh(it) else it } })
        }
    }

    /** A 401 is refused before any write, so a mutation retries the same way. */
    suspend fun <T> mutate(userId: String, block: suspend (PelakSession) -> T): T = read(userId, block)

    private fun current(userId: String): PelakSession =
        session.value?.takeIf { it.userId == userId } ?: throw PelakReauthRequired()

    private suspend fun refresh(current: PelakSession): PelakSession {
        val renewed = try {
            api.refreshSession(current)
        } catch (error: PelakHttpException) {
            if (error.status !in 400..499) throw error
            onReauthRequired(current.userId)
            throw PelakReauthRequired()
        }
        // A sign-out or another account meanwhile keeps its own state.
        if (session.value?.userId == current.userId) saveSession(store, session, renewed)
        return renewed
    }
}
