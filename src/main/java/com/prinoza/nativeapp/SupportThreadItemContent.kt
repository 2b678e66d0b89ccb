/*
 * Renders one tappable lazy list row per support thread, showing its subject and its open or
 * closed status; a tap opens that thread by clearing the shared message list and making it the
 * active thread.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class SupportThreadItemContent(
    private val items: List<SupportThread>,
    private val messages: MutableState<List<SupportMessage>>,
    private val active: MutableState<SupportThread?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // index must be below items.size, or this lookup throws.
        val thread: SupportThread = items[index]
        ListItem(
            headlineContent = {
                SupportThreadHeadline(thread)
            },
            supportingContent = { SupportThreadSupporting(thread) },
            modifier = Modifier.clickable {
                // The click handler captures this row's thread, so each row opens its own.
                openSupportThread(thread, messages, active)
            },
        )
        HorizontalDivider()
    }
}

@Composable
internal fun SupportThreadHeadline(thread: SupportThread) = Text(thread.subject)

/**
 * Only a status equal to "closed" gets the closed label; any other value, including unexpected
 * ones, shows as open.
 */
@Composable
internal fun SupportThreadSupporting(thread: SupportThread) = Text(if (thread.status == "closed") "بسته شده" else "باز")

// The old thread's messages are cleared first so they don't show under the new subject.
internal fun openSupportThread(thread: SupportThread, messages: MutableState<List<SupportMessage>>, active: MutableState<SupportThread?>) {
    messages.value = emptyList()
    active.value = thread
}
