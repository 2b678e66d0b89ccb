/*
 * Renders one lazy-list item for editing the engine size, held in a caller-owned MutableState that
 * the text field both shows and overwrites on every edit. A small grey hint line follows the
 * field.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

internal class EngineCcItem(val engineCc: MutableState<String>) {
    /**
     * The scope parameter is not read; the item only emits the field and its hint.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
            // Keeps only ASCII digits, at most five of them
            NativeField("حجم موتور (سی\u200cسی)", engineCc.value, KeyboardType.Number) { engineCc.value = normalizedSpecNumber(it).filter { c -> c in '0'..'9' }.take(5) }
            Text("مثلاً 2500؛ برای خودروی برقی یا مقدار نامشخص خالی بگذار.", color = Color.Gray, fontSize = 12.sp)
    }
}
