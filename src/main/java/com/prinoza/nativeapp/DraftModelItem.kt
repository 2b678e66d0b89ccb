/*
 * Renders the model entry of a listing draft. Its choices depend on the current make, and the pick
 * is written into state shared with the trim item.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DraftModelItem(
    private val model: MutableState<String>,
    private val trim: MutableState<String>,
    private val make: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ListingGuide(R.string.listing_guide_model) {
            VehicleDetailField(
                value = model.value,
                make = make.value,
                model = null,
                label = "مدل خودرو",
                onChange = {
                    // A different model invalidates the chosen trim.
                    if (model.value != it) {
                        // Only trim is cleared here. Make stays as chosen, and picking the same
                        // model again keeps trim.
                        trim.value = ""
                    }
                    model.value = it
                },
            )
        }
    }
}
