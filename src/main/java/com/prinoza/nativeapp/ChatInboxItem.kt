/*
 * Renders one row of a lazy list of chat messages as a full-width white card showing the message's
 * senderId. Tapping the card calls onThread with the id of the other party, so the caller can open
 * that conversation.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class ChatInboxItem(
    val items: List<ChatMessage>,
    val session: PelakSession,
    val onThread: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index i must be a valid position in items, or this lookup throws.
        val message = this.items[i]
        // The other side of the conversation is whichever party isn't the signed-in user.
        val other = if (message.senderId == this.session.userId) message.recipientId else message.senderId
        val modifier = Modifier.fillMaxWidth()
        // The lambda captures the other party computed for this message, so each card opens its
        // own thread.
        val onClick: () -> Unit = { this.onThread(other) }
        Card(
            modifier = modifier.clickable(onClick = onClick),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            content = {
                Text(text = message.senderId)
            }
        )
    }
}
