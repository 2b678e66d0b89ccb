/*
 * Shows the draft description as a multi-line text field bound to a shared MutableState, followed
 * by the description guide text; each edit writes straight into that state.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class DraftDescriptionItem (
    val description: MutableState<String>,
) {
@Composable
operator fun invoke(item: LazyItemScope) {
// Input past 4,000 characters is cut off, so pasting 4,100 characters stores only the first 4,000.
OutlinedTextField(value = description.value, onValueChange = remember(description) {
{ raw: String -> description.value = raw.take(4_000) }
}, label = { Text("توضیحات") }, modifier = Modifier.fillMaxWidth(), minLines = 3, maxLines = 6)
ListingGuideText(R.string.listing_guide_description)
}
}
