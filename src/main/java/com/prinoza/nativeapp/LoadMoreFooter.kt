/*
 * Builds the footer item for a paged list: an optional error message above a full-width button
 * that asks for more items.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

internal fun loadMoreFooter(
    moreError: String?,
    moreLoading: Boolean,
    onLoadMore: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    moreError?.let {
        // Shown only when moreError is non-null, in the theme's error color.
        Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
    Button(onClick = onLoadMore, modifier = Modifier.fillMaxWidth(), enabled = !moreLoading) {
        // The button is disabled while moreLoading is true, so repeated taps cannot start another
        // load, and its label switches with it.
        Text(if (moreLoading) "در حال دریافت…" else "نمایش آگهی\u200cهای بیشتر")
    }
}
