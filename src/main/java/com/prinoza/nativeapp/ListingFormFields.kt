/*
 * Provides the building blocks of the listing form: a field with a guidance line, a plain
 * single-line text field, a dropdown picker and a year picker. The year picker is a picker whose
 * codes and labels are the same year strings, and it converts the chosen code back to an Int. None
 * of these keeps the form's values. Each shows the value it is given and reports changes through
 * its callback, and the caller decides what to store.
 */
package com.prinoza.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

/** A form field with its guidance line below it. */
@Composable
internal fun ListingGuide(@StringRes guide: Int, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        content()
        ListingGuideText(guide)
    }
}

/**
 * The guidance line can also be used on its own, where the caller lays out the field itself, as
 * the description and photo items do.
 */
@Composable
internal fun ListingGuideText(@StringRes guide: Int) {
    Text(stringResource(guide), color = ListingMuted, fontSize = 12.sp)
}

/**
 * onChange receives the raw text and the shown value changes only if the caller stores it; the
 * price item, for one, drops input that doesn't normalize. visualTransformation only changes how
 * the text is displayed, not the stored value.
 */
@Composable
internal fun NativeField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = visualTransformation,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Options map a stored code to its label; onSelected gets the code. */
@Composable
internal fun VehicleConditionPicker(label: String, value: String, options: Map<String, String>, onSelected: (String) -> Unit) {
    // The open state belongs to this picker alone. It closes on dismissal or after a pick.
    val expanded = remember { mutableStateOf(false) }
    Column {
        Text(label, color = ListingMuted, fontSize = 12.sp)
        Box {
            OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) {
                // A value that is not one of the codes, such as an empty string for a missing
                // year, shows the prompt.
                VehicleConditionText(options[value] ?: "انتخاب کنید")
            }
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                // Menu order follows the map's iteration order. The map built by associateWith
                // keeps list order, so years run newest first.
                options.forEach { (code, name) ->
                    DropdownMenuItem(text = { Text(name) }, onClick = {
                        onSelected(code)
                        expanded.value = false
                    })
                }
            }
        }
    }
}

/** Years from next year back to 1950; keyed on the brand, so the list closes when it changes. */
@Composable
internal fun ListingYearPicker(year: Int?, brand: String, onSelect: (Int) -> Unit) {
    // Computed once for this picker, so a year change while the picker is shown doesn't extend the
    // list. For a current year Y, it holds Y+1 down to 1950, which is Y−1948 entries.
    val years = remember { (Calendar.getInstance().get(Calendar.YEAR) + 1 downTo 1950).map(Int::toString) }
    key(brand) {
        // Every code is a year string, so toInt cannot fail for a picked item.
        VehicleConditionPicker("سال ساخت", year?.toString().orEmpty(), years.associateWith { it }) { onSelect(it.toInt()) }
    }
}
