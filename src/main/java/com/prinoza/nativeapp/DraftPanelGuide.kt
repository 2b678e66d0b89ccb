/*
 * Places the editable listing title inside a ListingGuide section and forwards the caller's shared
 * title state, so typed text updates that state.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DraftPanelGuide(
    private val title: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        ListingGuide(R.string.listing_guide_title) {
            DraftPanelGuideTitle(title).Content()
        }
    }

}
