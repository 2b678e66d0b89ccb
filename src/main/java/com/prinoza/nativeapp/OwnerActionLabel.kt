/*
 * Shows the text of an owner action inside a row, switching it while the shared busy flag is set.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.OwnerActionLabel(busy: MutableState<Boolean>) {
    // Reading busy.value here makes the label recompose whenever the flag changes.
    Text(if (busy.value) "در حال انجام…" else "تأیید")
}
