/*
 * Binds a NativeField to the shared title state. Reading the value recomposes the field on each
 * change, and the remembered setter is rebuilt only when a different holder is passed.
 */
package com.prinoza.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DraftPanelGuideTitle(
    private val title: MutableState<String>,
) {
    @Composable
    fun Content() {
        val value = title.value
        val onValueChange = remember(title) {
            { newTitle: String ->
                title.value = newTitle
            }
        }

        NativeField("عنوان آگهی", value, onChange = onValueChange)
    }

}
