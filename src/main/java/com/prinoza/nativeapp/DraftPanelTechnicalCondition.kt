/*
 * Draft-form row that shows a picker over TechnicalConditions and stores each selection in the
 * shared technicalCondition state.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The chosen technical condition; options come from TechnicalConditions.
 */
internal class DraftPanelTechnicalCondition(
    val technicalCondition: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The picker only displays technicalCondition.value, so without this write a choice would
        // not stick after recomposition.
        val onSelected: (String) -> Unit = { this.technicalCondition.value = it }
        VehicleConditionPicker(
            label = "وضعیت فنی",
            value = technicalCondition.value,
            options = TechnicalConditions,
            onSelected = onSelected
        )
    }
}
