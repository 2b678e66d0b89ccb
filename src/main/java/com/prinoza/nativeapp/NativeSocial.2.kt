package com.prinoza.nativeapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeCommentsDialog(state: NativeSocialState, car: Car, session: PelakSession?, onLogin: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on car.id, so opening another car drops the previous car's rows, thread, draft and
    // page counter instead of showing them under the new car.
    val rows = remember(car.id) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val parent = remember(car.id) { mutableStateOf<JSONObject?>(null) }
    val replyTo = remember(car.id) { mutableStateOf<JSONObject?>(null) }
    val draft = remember(car.id) { mutableStateOf("") }
    // These holders have no key and survive a car change. The load effect resets loaded, more and
    // message itself on every run.
    val sending = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val page = remember(car.id) { mutableIntStateOf(0) }
    val loading = remember(car.id) { mutableStateOf(true) }
    val editText = remember(car.id) { mutableStateOf("") }
    val more = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val moderation = remember { mutableStateOf<Pair<JSONObject, String>?>(null) }
    // Reloads the first page whenever the car, the opened thread or the page counter changes.
    LaunchedEffect(car.id, parent.value?.optString("id"), page.intValue) {
        loading.value = true
        // Cleared before fetching, so rows from the previous car or thread are never shown while
        // the new page loads.
        rows.value = emptyList()
        loaded.value = false
        more.value = false
        message.value = ""
        try {
            // Activation is tried once per load. enabled is then checked again, because activate()
            // may leave it off; in that case the list shows the unavailable message.
            if (!state.enabled) {
                state.activate()
            }
            if (state.enabled) {
                readPage(car, state, session, parent, rows, more, loaded, message)
            } else {
                message.value = "\u062f\u06cc\u062f\u06af\u0627\u0647\u200c\u0647\u0627 \u0641\u0639\u0644\u0627\u064b \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a\u0646\u062f."
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a key change ends this run. Otherwise the generic catch
            // below would swallow it and write the failure message.
            throw error
        } catch (_: Exception) {
            message.value = "\u062f\u0631\u06cc\u0627\u0641\u062a \u062f\u06cc\u062f\u06af\u0627\u0647\u200c\u0647\u0627 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f."
        } finally {
            // Runs on success, failure and cancellation, so the load-more button is re-enabled in
            // every case.
            loading.value = false
        }
    }
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val sheetColor = Color(0xFF10233F)
    val mutedColor = Color(0xFF52647A)
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = Color.White,
        contentColor = sheetColor,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (parent.value == null) "نظرات" else "پاسخ",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.weight(1f)
                )
                if (parent.value != null) {
                    // Clearing parent changes a key of the load effect, which reloads the
                    // top-level comments.
                    TextButton(onClick = { parent.value = null }) { Text("بازگشت") }
                }
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
            // With fill = false the list is only as tall as its rows but can still shrink, so the
            // login button stays on the sheet.
            LazyColumn(Modifier.weight(1f, fill = false).fillMaxWidth().padding(top = 12.dp)) {
                // A non-blank message takes the place of the default empty text.
                if (rows.value.isEmpty()) {
                    item {
                        Text(
                            text = if (message.value.isNotBlank()) message.value else "هنوز نظری ثبت نشده است.",
                            color = mutedColor,
                            fontSize = 13.sp
                        )
                    }
                } else {
                    items(rows.value) { row ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(row.optString("text"), modifier = Modifier.weight(1f))
                            // Opening a row as parent changes the effect key and reloads that
                            // row's replies.
                            TextButton(onClick = { parent.value = row }) { Text("پاسخ") }
                            // Sets which row and action the dialog below acts on. A non-null value
                            // shows the dialog.
                            TextButton(onClick = { moderation.value = row to "report" }) { Text("گزارش") }
                        }
                    }
                }
                if (more.value) {
                    item {
                        TextButton(
                            onClick = { scope.launch { readPage(car, state, session, parent, rows, more, loaded, message, true) } },
                            enabled = !loading.value
                        ) {
                            Text("بارگذاری نظرات بیشتر", color = mutedColor, fontSize = 12.sp)
                        }
                    }
                }
            }
            if (session == null) {
                Button(onClick = onLogin, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("ورود") }
            }
        }
    }
    moderation.value?.let { (target, action) ->
        var reason by remember(target, action) { mutableStateOf("spam") }
        AlertDialog(
            onDismissRequest = { moderation.value = null },
            confirmButton = {
                TextButton(onClick = {
                    moderation.value = null
                    if (session == null) onLogin()
                }) { Text("تأیید") }
            },
            dismissButton = {
                TextButton(onClick = { moderation.value = null }) { Text("انصراف") }
            },
            title = {
                Text(
                    if (action == "report") "\u06af\u0632\u0627\u0631\u0634 \u062f\u06cc\u062f\u06af\u0627\u0647"
                    else "\u062a\u0623\u06cc\u06cc\u062f \u0639\u0645\u0644\u06cc\u0627\u062a"
                )
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (action == "report") {
                        // The keys, not the labels, are what reason holds. The first entry matches
                        // the default.
                        listOf(
                            "spam" to "\u0647\u0631\u0632\u0646\u0627\u0645\u0647",
                            "abuse" to "\u062a\u0648\u0647\u06cc\u0646",
                            "fraud" to "\u06a9\u0644\u0627\u0647\u0628\u0631\u062f\u0627\u0631\u06cc",
                            "threat" to "\u062a\u0647\u062f\u06cc\u062f",
                            "privacy" to "\u062d\u0631\u06cc\u0645 \u062e\u0635\u0648\u0635\u06cc",
                            "off_topic" to "\u0646\u0627\u0645\u0631\u062a\u0628\u0637",
                            "other" to "\u0633\u0627\u06cc\u0631"
                        ).forEach { (key, label) ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(selected = reason == key, onClick = { reason = key })
                                Text(label)
                            }
                        }
                    } else {
                        // Any action other than "report" gets a plain confirmation with no reason
                        // choice.
                        Text("\u0627\u06cc\u0646 \u0627\u0642\u062f\u0627\u0645 \u0631\u0627 \u062a\u0623\u06cc\u06cc\u062f \u0645\u06cc\u200c\u06a9\u0646\u06cc\u061f")
                    }
                }
            }
        )
    }
}
