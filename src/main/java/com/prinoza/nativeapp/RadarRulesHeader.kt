/*
 * Shows the saved-radar count against the limit of 20 and, once loaded, a notice when the list is
 * empty.
 */
package com.prinoza.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class RadarRulesHeader(private val rules: MutableState<List<RadarRule>>, private val loaded: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Text("رادارهای من (${rules.value.size} از ۲۰)", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // Gated on loaded so the notice does not appear before the first fetch, when the list is
        // empty only because nothing has been read yet.
        if (loaded.value && rules.value.isEmpty()) Text("هنوز راداری ذخیره نشده است.")
    }
}
