/*
 * Free-text country field of the draft form; each edit is stored unchanged in the shared country
 * state, without filtering or a length limit.
 */
package com.prinoza.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DraftPanelCountry(
    val country: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val onChange: (String) -> Unit = { this.country.value = it }
        NativeField(
            label = "کشور",
            value = country.value,
            onChange = onChange
        )
    }
}
