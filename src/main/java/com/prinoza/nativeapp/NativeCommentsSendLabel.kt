/*
 * Supplies the bold send label, tinted with the navy color passed in, as a RowScope composable
 * lambda for a button's content slot.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text

fun NativeCommentsSendLabel(navy: Color): (@Composable RowScope.() -> Unit) = @Composable {
    Text("ارسال", color = navy, fontWeight = FontWeight.Bold) }
