/*
 * Suspends until PelakPush delivers a push token, possibly null, through TokenCallback.
 */
package com.prinoza.nativeapp

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine

private suspend fun fetchPushToken(context: Context): String? =
    suspendCancellableCoroutine { cont -> PelakPush.token(context, TokenCallback(cont)) }
