package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

/**
 * Free-text horsepower field held as a string.
 */
internal class DraftPanelPowerHp(
    val powerHp: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The keyboard type does not stop pasted text, so onChange is what enforces the
        // digits-and-point limit.
        // Keep only digits and the decimal point, at most 7 characters.
        val onChange: (String) -> Unit = {
            this.powerHp.value = normalizedSpecNumber(it).filter { c -> c in '0'..'9' || c == '.' }.take(7)
        }
        NativeField(
            label = "قدرت موتور (اسب بخار)",
            value = powerHp.value,
            keyboardType = KeyboardType.Decimal,
            onChange = onChange
        )
    }
}
