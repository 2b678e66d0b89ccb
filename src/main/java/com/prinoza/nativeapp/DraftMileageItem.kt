/*
 * Renders the mileage entry of a listing draft inside its guide section, keeping the kilometres as
 * text in state owned by the caller.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

internal class DraftMileageItem(
    private val mileage: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ListingGuide(R.string.listing_guide_mileage) {
            NativeField(
                label = "کارکرد (کیلومتر)",
                value = mileage.value,
                keyboardType = KeyboardType.Number,
                onChange = { mileage.value = it.filter(Char::isDigit) },
            )
        }
    }
}
