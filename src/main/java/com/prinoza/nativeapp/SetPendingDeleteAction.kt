/*
 * Callable that writes its rule into the shared pendingDelete state when invoked.
 */
package com.prinoza.nativeapp

import androidx.compose.runtime.MutableState

internal class SetPendingDeleteAction(
	private val rule: RadarRule,
	private val pendingDelete: MutableState<RadarRule?>
): () -> Unit {
	override fun invoke() {
		pendingDelete.value = rule
	}
}
