/*
 * Builds the contents of a comment's overflow menu. Every comment gets a Report entry, and the
 * car's owner also gets Block and Delete for comments written by others. Each entry closes the
 * menu and stores the comment paired with an action name in moderation, so the request itself is
 * left to whatever reacts to that state.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

class NativeCommentsMenuContent(
    private val menu: MutableState<Boolean>,
    private val c: JSONObject,
    private val state: NativeSocialState,
    private val car: Car,
    private val moderation: MutableState<Pair<JSONObject, String>?>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The report handler is cached per menu and comment; moderation is captured but is not a
        // key.
        val onReport = remember(menu, c) { reportClick(c, menu, moderation) }
        // When state.stats has no entry for this car, only the Report item appears. optBoolean
        // yields false for a missing key, so an absent is_owner hides the owner items, while an
        // absent is_mine counts the comment as someone else's.
        DropdownMenuItem(NativeCommentsMenuLabel(c), onReport); state.stats[car.id]?.let { commentStats ->
            // Block and delete are only offered to the car's owner for comments written by others
            if (commentStats.optBoolean("is_owner") && !c.optBoolean("is_mine")) {
                    val onBlock = remember(menu, c) { blockClick(c, menu, moderation) }
                    DropdownMenuItem(blockLabel, onBlock)
                    val onDelete = remember(menu, c) { deleteClick(c, menu, moderation) }
                    DropdownMenuItem(deleteLabel, onDelete)
                }
            }

    }
}

/**
 * The menu label shows the author name in bold above the comment text. optString gives an empty
 * string when either field is missing.
 */
fun NativeCommentsMenuLabel(c: JSONObject): (@Composable () -> Unit) = @Composable {
    Text(c.optString("display_name"), fontWeight = FontWeight.Bold)
    Text(c.optString("body")) }

private val blockLabel: (@Composable () -> Unit) = @Composable { Text("مسدود کردن") }

private val deleteLabel: (@Composable () -> Unit) = @Composable { Text("حذف") }

/**
 * The three click factories differ only in the action string they store: report, owner_block or
 * owner_hide.
 */
private fun reportClick(c: JSONObject, menu: MutableState<Boolean>, moderation: MutableState<Pair<JSONObject, String>?>): () -> Unit = {
                            menu.value = false
                            moderation.value = c to "report"
                        }

private fun blockClick(c: JSONObject, menu: MutableState<Boolean>, moderation: MutableState<Pair<JSONObject, String>?>): () -> Unit = {
                            menu.value = false
                            moderation.value = c to "owner_block"
                        }

private fun deleteClick(c: JSONObject, menu: MutableState<Boolean>, moderation: MutableState<Pair<JSONObject, String>?>): () -> Unit = {
                            menu.value = false
                            moderation.value = c to "owner_hide"
                        }
