/*
 * Turns the callback-based `PelakPush.token` into a suspend call, and resumes only while the
 * coroutine is still active.
 */
package com.prinoza.nativeapp

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal suspend fun requestPushToken(context: Context): String? =
    suspendCancellableCoroutine { continuation ->
        PelakPush.token(context) { token ->
            if (continuation.isActive) continuation.resume(token)
        }
    }
