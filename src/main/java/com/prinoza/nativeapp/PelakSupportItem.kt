package com.prinoza.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Status changes are reported by incrementing refresh, so whatever reads that counter recomposes.
 */
@Composable
private fun SupportMessages(
    items: List<SupportMessage>,
    api: PelakApi,
    session: PelakSession,
    refresh: MutableIntState,
) {
    LazyColumn {
        items(items) { message ->
            ListItem(
                headlineContent = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("#${message.number}", fontWeight = FontWeight.SemiBold)
                        Text(message.subject)
                        if (message.isUnread) Badge { Text("جدید") }
                    }
                },
                supportingContent = {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${message.senderName} • ${message.age}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The preview is capped at six lines to keep long messages from stretching
                        // the row.
                        Text(message.previewText, maxLines = 6)
                        Text("${message.category} • ${message.statusLabel}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Enabled only while the message is unread, so "read" is never sent
                            // from here for a message already shown as read.
                            OutlinedButton(onClick = {
                                MainScope().run {
                                    launch {
                                        // The counter is bumped only after the status update
                                        // returns, so a failed update leaves the list as is and
                                        // shows the error on the session instead.
                                        runCatching { api.updateSupportStatus(session, message, "read"); refresh.intValue++ }
                                            .onFailure { session.errorMessage = it.message }
                                    }
                                }
                            }, enabled = message.isUnread, modifier = Modifier.weight(1f)) {
                                Text("خواندم")
                            }
                            TextButton(onClick = {
                                MainScope().run {
                                    launch {
                                        // Unlike the read button, archive has no enabled guard, so
                                        // it is offered for read and unread messages alike.
                                        runCatching { api.updateSupportStatus(session, message, "archived"); refresh.intValue++ }
                                            .onFailure { session.errorMessage = it.message }
                                    }
                                }
                            }) { Text("بایگانی") }
                        }
                    }
                },
            )
        }
    }
}
