package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The chosen body insurance state; it offers the same InsuranceConditions list as third-party
 * insurance.
 */
internal class DraftPanelComprehensiveInsurance(
    val comprehensive: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The option the picker reports is stored as is.
        val onSelected: (String) -> Unit = { this.comprehensive.value = it }
        VehicleConditionPicker(
            label = "بیمه بدنه",
            value = comprehensive.value,
            options = InsuranceConditions,
            onSelected = onSelected
        )
    }
}
