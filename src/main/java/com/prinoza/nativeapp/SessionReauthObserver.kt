/*
 * Asks the session recovery for a fresh session for the current user. It swallows reauth-required
 * and other exceptions and rethrows only cancellation.
 */
package com.prinoza.nativeapp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal class SessionReauthObserver(
    private val sessionRecovery: PelakSessionRecovery,
    private val current: PelakSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope){
                try {
                    // The value this call returns is not used here.
                    sessionRecovery.fresh(current.userId)
                } catch (_: PelakReauthRequired) {
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope still stops this coroutine.
                    throw e
                } catch (_: Exception) {
                    // Refresh failures are ignored here; only cancellation propagates.
                }
            }
}
