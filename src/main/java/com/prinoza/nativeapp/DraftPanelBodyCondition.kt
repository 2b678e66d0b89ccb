/*
 * Draft-form row that shows a picker over BodyConditions and writes each picked option straight
 * into the shared bodyCondition state, which the form owner reads back.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The chosen body condition; options come from BodyConditions.
 */
internal class DraftPanelBodyCondition(
    val bodyCondition: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Writing the state recomposes its readers, so the picker shows the new value after
        // selection.
        val onSelected: (String) -> Unit = { this.bodyCondition.value = it }
        VehicleConditionPicker(
            label = "وضعیت بدنه",
            value = bodyCondition.value,
            options = BodyConditions,
            onSelected = onSelected
        )
    }
}
