/*
 * Shows one of two fixed labels for a contact button, chosen by whether contactExpanded is
 * currently true.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ContactButtonLabel(contactExpanded: MutableState<Boolean>) {
    Text(if (contactExpanded.value) "بستن راه‌های تماس" else "تماس با فروشنده")
}
