/*
 * Shows the signed-in user's chats as an inbox or as one thread, built from a single flat list of
 * messages fetched from the api. The refresh counter drives every reload: the first composition,
 * each resume and each successful send bump it, and the effect keyed on it refetches all messages.
 * Which view is shown depends only on peer. A chat target handed in from outside sets peer and can
 * also supply the thread's title and listing, and leaving the tab clears that target.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Tab 5: the inbox, one row per other party, and the thread with one party. A listing's chat
 * button hands its seller over through target, which opens that thread.
 */
@Composable
internal fun ChatPanel(api: PelakApi, session: PelakSession, target: MutableState<ChatTarget?>) {
    val scope = rememberCoroutineScope()
    var messages by remember { mutableStateOf(emptyList<ChatMessage>()) }
    var loaded by remember { mutableStateOf(false) }
    var peer by remember { mutableStateOf<String?>(null) }
    var body by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var refresh by remember { mutableIntStateOf(0) }

    // Only a non-null target sets peer, so clearing target does not close an open thread.
    LaunchedEffect(target.value) { target.value?.let { peer = it.peerId } }
    // Leaving the tab drops the handed seller, so the same listing's chat hands it over again.
    DisposableEffect(target) { onDispose { target.value = null } }
    // Runs on first composition and again whenever refresh changes. On failure the old messages
    // stay and loaded keeps its value.
    LaunchedEffect(refresh) {
        try {
            messages = api.chatMessages(session)
            loaded = true
            error = ""
        } catch (err: CancellationException) {
            // Coroutine cancellation, such as a restart when refresh changes, is rethrown rather
            // than shown as an error.
            throw err
        } catch (_: Exception) {
            error = "دریافت گفتگوها انجام نشد."
        }
    }
    // Each return to the foreground reloads, so replies that came meanwhile show.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // addObserver replays events up to the current state, so attaching while already resumed
        // bumps refresh once at once and causes a second load.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) refresh++ }
        lifecycle.addObserver(observer)
        // Its result is the effect's dispose result, as DisposableEffect requires.
        ChatForegroundDispose(lifecycle, observer)
    }

    val open = peer
    if (open == null) {
        // Messages come newest first, so each party's row is its latest message.
        val inbox = messages.distinctBy { if (it.senderId == session.userId) it.recipientId else it.senderId }
        // row takes the item scope and an index into inbox; its callback sets peer, which switches
        // to the thread view on the next composition.
        val row = ChatInboxItem(inbox, session) { peer = it }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text("گفتگوها", style = MaterialTheme.typography.titleMedium) }
            // The bar shows only until the first successful load, and only while there is no
            // error.
            if (!loaded && error.isEmpty()) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            if (error.isNotEmpty()) item { Text(error, color = MaterialTheme.colorScheme.error) }
            items(inbox.size, key = { inbox[it].id }) { index -> row(this, index) }
            // The empty text waits for a successful load, so a failed fetch doesn't claim there
            // are no chats.
            if (loaded && inbox.isEmpty()) item { Text("هنوز گفتگویی ندارید.") }
        }
        // Returning here keeps the thread UI out of composition.
        return
    }
    // A message belongs to the thread if the peer is either sender or recipient, and the thread
    // reads oldest first.
    val thread = messages.filter { it.senderId == open || it.recipientId == open }.sortedBy { it.createdAt }
    // A target handed for a different peer is ignored here, so its title and listing never attach
    // to this thread.
    val handed = target.value?.takeIf { it.peerId == open }
    // A new thread takes its listing from the listing it was opened on, else from its last message.
    val listingId = handed?.listingId ?: thread.lastOrNull()?.listingId
    Column(Modifier.fillMaxSize().imePadding()) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both must be cleared, because a non-null target would reopen the thread through the
            // effect above.
            TextButton(onClick = { peer = null; target.value = null }) { Text("بازگشت") }
            Text(handed?.title ?: "گفتگو", style = MaterialTheme.typography.titleMedium)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(thread, key = { it.id }) { message ->
                val mine = message.senderId == session.userId
                // Start and End follow the layout direction, so in a right-to-left layout the
                // user's own messages sit on the right.
                Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterStart else Alignment.CenterEnd) {
                    Card(colors = CardDefaults.cardColors(containerColor = if (mine) ListingTint else Color.White)) {
                        Text(message.body, Modifier.padding(10.dp))
                    }
                }
            }
        }
        if (error.isNotEmpty()) Text(error, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error)
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Input longer than 2,000 characters is cut, so a 2,500-character paste keeps its
            // first 2,000.
            OutlinedTextField(body, { body = it.take(2_000) }, Modifier.weight(1f), enabled = !busy, label = { Text("پیام") })
            // Sending needs a listing id, whether from the handed target or from the thread's last
            // message. Without one the button stays disabled.
            Button(
                onClick = {
                    val listing = listingId ?: return@Button
                    busy = true
                    error = ""
                    scope.launch {
                        try {
                            // The body is sent trimmed, while the field keeps its untrimmed text
                            // until the send succeeds.
                            api.sendChat(session, listing, open, body.trim())
                            body = ""
                            // Reloads the whole message list so the sent message appears in the
                            // thread.
                            refresh++
                        } catch (err: CancellationException) {
                            throw err
                        } catch (_: Exception) {
                            error = "ارسال پیام انجام نشد؛ دوباره تلاش کنید."
                        } finally {
                            // Busy clears on success, failure and cancellation, so the field and
                            // button are enabled again.
                            busy = false
                        }
                    }
                },
                enabled = !busy && body.isNotBlank() && listingId != null,
            ) { Text("ارسال") }
        }
    }
}
