/*
 * Renders the make entry of a listing draft inside its guide section. The chosen make is written
 * into state that the model, trim and year items also read.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DraftMakeItem(
    private val make: MutableState<String>,
    private val model: MutableState<String>,
    private val trim: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ListingGuide(R.string.listing_guide_make) {
            VehicleBrandField(
                value = make.value,
                onChange = {
                    // A different make invalidates the chosen model and trim.
                    if (make.value != it) {
                        // This runs before make is written, so the comparison still sees the old
                        // make. Picking the same make again keeps the current model and trim.
                        model.value = ""
                        trim.value = ""
                    }
                    make.value = it
                },
                label = "برند خودرو",
            )
        }
    }
}
