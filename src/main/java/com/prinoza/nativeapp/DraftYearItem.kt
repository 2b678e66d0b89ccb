/*
 * Renders the year entry of a listing draft. It uses a picker that gets the current make and
 * stores the chosen year as text.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DraftYearItem(
    private val year: MutableState<String>,
    private val make: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ListingGuide(R.string.listing_guide_year) {
            ListingYearPicker(
                year = year.value.toIntOrNull(),
                brand = make.value,
                onSelect = { year.value = it.toString() },
            )
        }
    }
}
