/*
 * Renders one support-thread message as a Material 3 list item with a sender label, an unread
 * badge, the body, an attachment note and two status actions. Both actions call
 * api.updateSupportStatus with the session, the message and a status string ("read" or "archived")
 * in a coroutine started from the click handler. The row keeps no state of its own, so its look
 * changes only when the caller passes in an updated message.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Badge
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Status changes are reported through onChanged, so the page reloads the thread.
 */
@Composable
internal fun SupportMessageRow(
    message: SupportMessage,
    api: PelakApi,
    session: PelakSession,
    onChanged: () -> Unit,
    onError: (String) -> Unit,
) {
            ListItem(
                headlineContent = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The label depends only on message.mine: the user's own messages read
                        // "شما", all others "پشتیبانی".
                        Text(if (message.mine) "شما" else "پشتیبانی", fontWeight = FontWeight.SemiBold)
                        // The badge stays while isUnread is true and goes only after the caller
                        // reloads with the updated message.
                        if (message.isUnread) Badge { Text("جدید") }
                    }
                },
                supportingContent = {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Bodies longer than six lines are cut off, with no way to expand them
                        // here.
                        Text(message.body, maxLines = 6)
                        // Only the presence of attachments is shown, so one attachment and many
                        // give the same note.
                        if (message.attachments.isNotEmpty()) Text("تصویر پیوست", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Enabled only while the message is unread, so a read message cannot
                            // be marked again.
                            OutlinedButton(onClick = {
                                MainScope().run {
                                    launch {
                                        // onChanged runs only after the status update returns,
                                        // so a failed update leaves the list as is and shows the
                                        // error on the page instead.
                                        runCatching { api.updateSupportStatus(session, message, "read"); onChanged() }
                                            .onFailure { onError(it.message.orEmpty()) }
                                    }
                                }
                            }, enabled = message.isUnread, modifier = Modifier.weight(1f)) {
                                Text("خواندم")
                            }
                            TextButton(onClick = {
                                MainScope().run {
                                    launch {
                                        // Archive has no enabled condition, so it works on read
                                        // and unread messages. Because onChanged sits inside
                                        // runCatching, an exception thrown by onChanged itself
                                        // also reaches onError, passed as an empty string when it
                                        // has no message.
                                        runCatching { api.updateSupportStatus(session, message, "archived"); onChanged() }
                                            .onFailure { onError(it.message.orEmpty()) }
                                    }
                                }
                            }) { Text("بایگانی") }
                        }
                    }
                },
            )
}
