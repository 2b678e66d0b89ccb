/*
 * Renders one tappable account-menu row inside a lazy list and turns a tap into one of several
 * outcomes chosen by the entry's action string. The row only writes to the `MutableState` holders
 * the caller passes in (`page`, `dialog`, `showSettings`), so the caller decides what those values
 * show. Other actions go through the `onNavigate` callback with a fixed number or start a share
 * chooser. A divider follows every row.
 */
package com.prinoza.nativeapp

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PelakAccountMenuEntryItem(
    entries: List<AccountEntry>,
    onNavigate: (Int) -> Unit,
    context: Context,
    showSettings: MutableState<Boolean>,
    page: MutableState<String>,
    dialog: MutableState<String>,
    index: Int,
) {
    // `index` must lie within `entries`, or the lookup throws.
    val entry = entries[index]
    // Six actions copy the action string itself into `page`, so tapping "news" leaves `page.value
    // == "news"`. Because this `when` has no `else`, an action not listed here makes the tap do
    // nothing.
    val onClick = {
        when (entry.action) {
            "dealer" -> page.value = entry.action
            "help" -> page.value = entry.action
            "news" -> page.value = entry.action
            "insights" -> page.value = entry.action
            "safety" -> page.value = entry.action
            "social" -> page.value = entry.action
            "radar" -> onNavigate(8)
            "mine" -> onNavigate(3)
            "chat" -> onNavigate(5)
            "favorites" -> onNavigate(6)
            "recent" -> onNavigate(7)
            "settings" -> showSettings.value = true
            "share" -> {
                // Builds a plain-text send intent with a fixed message; the chooser lets the user
                // pick the receiving app.
                val send =
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "پلاک؛ خودروی بعدی تو، اینجاست.\nhttps://shop.example",
                        )
                    }
                context.startActivity(Intent.createChooser(send, "اشتراک\u200cگذاری پلاک"))
            }

            "about" -> dialog.value = entry.action
        }
    }
    // `clickable` comes before `padding`, so the 18dp padding falls inside the tap target and the
    // whole padded row reacts.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            entry.icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // `weight(1f)` gives the title all leftover width, which pushes the chevron to the row's
        // far end.
        Text(
            entry.title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Icon(
            Icons.Outlined.ChevronLeft,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The divider is part of the same lazy item, so each row brings its own separator.
    HorizontalDivider()
}
