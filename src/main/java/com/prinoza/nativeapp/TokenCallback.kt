package com.prinoza.nativeapp

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// Resumes the waiting coroutine with the delivered token while it is still active.
internal class TokenCallback(
    private val cont: CancellableContinuation<String?>
) : (String?) -> Unit {
    /**
     * The continuation is no longer active after the first resume or a cancellation, so later
     * calls are ignored.
     */
    override fun invoke(value: String?) {
        if (cont.isActive) cont.resume(value)
    }
}
