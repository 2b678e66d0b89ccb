/*
 * Draws the header of a car discovery panel: a title, three equal-width filter chips, and status
 * rows for loading, failure and empty results. It only reads visible, loading and error, and
 * writes to the shared mode and revision states. That leaves loading and filtering the listings to
 * the caller, which must react to those writes. Tapping a chip stores its index in mode, and the
 * retry button bumps revision.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun NativeDiscoverPanelContent(
  visible: List<Car>,
  mode: MutableIntState,
  loading: MutableState<Boolean>,
  error: MutableState<Boolean>,
  revision: MutableIntState
) {
  Column {
    Text("کشف پلاک", modifier = Modifier.padding(12.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
    Row(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.Top
    ) {
      // Each chip's list position is the value written to mode. For example, tapping the third
      // chip sets mode to 2, so reordering these labels changes which value each chip means.
      listOf("تازه‌ها", "عکس‌دار", "آماده تحویل").forEachIndexed { index, label ->
        FilterChip(
          selected = mode.intValue == index,
          onClick = { mode.intValue = index },
          modifier = Modifier.weight(1f),
          label = { Text(label, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        )
      }
    }
    if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (error.value) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text("دریافت آگهی‌ها ناموفق بود.", modifier = Modifier
          .padding(8.dp)
          .weight(1f))
        // Incrementing revision is the only retry signal sent from here; no data is reloaded in
        // this function itself.
        TextButton(onClick = { revision.intValue++ }) { Text("تلاش دوباره") }
      }
    }
    // The empty message appears only after loading has finished without an error.
    if (!loading.value && !error.value && visible.isEmpty()) Text("آگهی مطابق این بخش پیدا نشد.", Modifier.padding(16.dp))
  }
}
