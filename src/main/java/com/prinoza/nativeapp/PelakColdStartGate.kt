package com.prinoza.nativeapp

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lets the startup intro play once per process: only the first claim can win, and only for a plain
 * launcher start with no saved state and motion allowed.
 */
internal class PelakColdStartGate {
    private val claimed = AtomicBoolean(false)

    fun claim(hasSavedInstanceState: Boolean, launchedFromHistory: Boolean, introMotionAllowed: Boolean): Boolean =
        claimed.compareAndSet(false, true) && !hasSavedInstanceState && !launchedFromHistory && introMotionAllowed
}
