/*
 * Shows the shared info message in navy text and renders nothing when it is empty or only
 * whitespace, so clearing the state hides the row.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DraftPanelInfo(
    private val info: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        if (info.value.isNotBlank()) {
            Text(info.value, color = Navy)
        }
    }

}
