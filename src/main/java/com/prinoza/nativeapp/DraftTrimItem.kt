/*
 * Renders the trim entry of a listing draft. The field gets both the current make and model, so
 * its choices follow those earlier picks.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DraftTrimItem(
    private val trim: MutableState<String>,
    private val make: MutableState<String>,
    private val model: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ListingGuide(R.string.listing_guide_trim) {
            VehicleDetailField(
                value = trim.value,
                make = make.value,
                model = model.value,
                label = "تیپ خودرو",
                onChange = { trim.value = it },
            )
        }
    }
}
