package com.prinoza.nativeapp

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun NativeSocialBar(
    state: NativeSocialState,
    car: Car,
    session: PelakSession?,
    onLogin: () -> Unit,
    onComments: () -> Unit,
    onShare: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    showBadge: Boolean = false,
    showCount: Boolean = false,
) {
    if (car.listingStatus != "published") return
    val scope = rememberCoroutineScope()
    // Keyed by the listing id, so a pending vote or an error from one listing does not carry over
    // when the bar is reused for another.
    var busy by remember(car.id) { mutableStateOf(false) }
    var hasError by remember(car.id) { mutableStateOf(false) }
    val stats = state.stats[car.id]

    // Reload the stats whenever the listing, the enabled flag or the signed-in user changes.
    LaunchedEffect(state, state.enabled, car.id, session?.userId) {
        if (!state.enabled) return@LaunchedEffect
        try {
            state.refresh(car.id, session)
            hasError = false
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the effect stop when its keys change, without marking a
            // superseded load as an error.
            throw e
        } catch (_: Exception) {
            hasError = true
        }
    }

    fun vote(n: Int) {
        if (session == null) return onLogin()
        // Votes are ignored until stats have loaded, while one is in flight, and on the owner's
        // own listing.
        if (busy || stats == null || stats.optBoolean("is_owner")) return

        busy = true
        scope.launch {
            try {
                // Casting the same vote again clears it.
                state.call("vote", JSONObject().put("listing_id", car.id).put("vote", if (stats.optInt("my_vote") == n) 0 else n), session)
                // The counts are reloaded from the server rather than adjusted locally.
                state.refresh(car.id, session)
                hasError = false
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                hasError = true
            } finally {
                // Cleared even on failure or cancellation, so voting is never left locked.
                busy = false
            }
        }
    }

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    }

    if (hasError) {
        TextButton(onClick = {
            scope.launch {
                // Retrying does nothing while the feature is disabled.
                if (!state.enabled) return@launch
                try {
                    state.refresh(car.id, session)
                    hasError = false
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    hasError = true
                }
            }
        }) {
            Text("ثحتاط ؛ أ§أ¹جأ¸ أâ‚¬أ™ ©©تؤأآ©n")
        }
    }
}

private fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }
