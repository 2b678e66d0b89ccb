/*
 * Draft-form row for third-party insurance that picks from InsuranceConditions but stores the
 * choice in its own thirdParty state. An option chosen here therefore leaves the body insurance
 * value untouched.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The chosen third-party insurance state; it shares InsuranceConditions with body insurance.
 */
internal class DraftPanelThirdPartyInsurance(
    val thirdParty: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // This assignment is the only place the selection is saved.
        val onSelected: (String) -> Unit = { this.thirdParty.value = it }
        VehicleConditionPicker(
            label = "بیمه شخص ثالث",
            value = thirdParty.value,
            options = InsuranceConditions,
            onSelected = onSelected
        )
    }
}
