/*
 * Draws the "load more" button at the end of the comments list and, on tap, asks
 * nativeCommentsDialogLoadMore for the next page. The class only carries the dialog's shared
 * states into composition. A private factory builds the click lambda so that it can be cached.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class NativeCommentsLoadMoreItem(
    private val loading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val car: Car,
    private val parent: MutableState<JSONObject?>,
    private val rows: MutableState<List<JSONObject>>,
    private val state: NativeSocialState,
    private val session: PelakSession,
    private val busy: MutableState<Boolean>,
    private val more: MutableState<Boolean>,
    private val loaded: MutableState<Boolean>,
    private val message: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // remember keeps one click lambda across recompositions and rebuilds it only when one of
        // these seven key objects changes. busy, more, loaded and message are captured from the
        // composition that built the lambda.
        val onClick = remember(loading, scope, car, parent, rows, state, session) {
            first(loading, scope, car, parent, rows, state, session, busy, more, loaded, message)
        }
        // Reading busy and loading here subscribes this composable to both. The button is disabled
        // while either is true and enabled again once both are false.
        TextButton(onClick, enabled = !busy.value && !loading.value) { Text("بیشتر") }
    }
}

/**
 * Only forwards to nativeCommentsDialogLoadMore, whose argument order differs from the parameter order here.
 */
private fun first(loading: MutableState<Boolean>, scope: CoroutineScope, car: Car, parent: MutableState<JSONObject?>, rows: MutableState<List<JSONObject>>, state: NativeSocialState, session: PelakSession, busy: MutableState<Boolean>, more: MutableState<Boolean>, loaded: MutableState<Boolean>, message: MutableState<String>): () -> Unit = {
                        nativeCommentsDialogLoadMore(scope, busy, loading, car, state, session, parent, rows, more, loaded, message)
                    }
