package com.prinoza.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Removes the observer from the lifecycle, if any, when the effect is disposed.
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so the observer
     * does not stay registered.
     */
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
