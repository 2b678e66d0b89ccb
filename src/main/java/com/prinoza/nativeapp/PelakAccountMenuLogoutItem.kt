/*
 * Emits a lazy-list item holding a text button and a fixed label under it. The button passes taps
 * straight to `onLogout`, and this item keeps no state.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PelakAccountMenuLogoutItem(
    onLogout: () -> Unit,
) {
    TextButton(
        onClick = onLogout,
        modifier = Modifier.padding(14.dp),
        content = { Text("خروج") },
    )
    Text(
        "PELAK Android · نسخه آزمایشی",
        Modifier.padding(horizontal = 18.dp),
    )
}
