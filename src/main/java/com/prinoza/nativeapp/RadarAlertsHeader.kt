/*
 * Draws the alert inbox heading inside a lazy list item, reading shared alert and load-state
 * holders so it redraws when either changes.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class RadarAlertsHeader(
    private val alerts: MutableState<List<RadarAlert>>,
    private val loaded: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.RadarAlertsHeader() {
        Text("صندوق اعلان‌ها (${alerts.value.count { it.isRead.not() }} خوانده‌نشده)", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The empty-inbox text waits for loaded, so an empty list before loading ends shows
        // nothing.
        if (loaded.value && alerts.value.isEmpty()) Text("هنوز اعلان منطبق تازه‌ای ندارید.")
    }
}
