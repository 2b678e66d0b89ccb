package com.prinoza.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ChatForegroundDispose(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * A null lifecycle makes disposal a no-op; otherwise the observer is detached.
     */
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
