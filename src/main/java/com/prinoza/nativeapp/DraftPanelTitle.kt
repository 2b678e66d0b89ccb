/*
 * Heading of the draft form. The title uses the first text when editing is null and the second
 * otherwise. The gray hint below it is left out while keyboardVisible is true.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class DraftPanelTitle(
    val editing: Car?,
    val keyboardVisible: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = if (this.editing == null) "ثبت آگهی خودرو" else "ویرایش آگهی",
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            color = Navy
        )
        // keyboardVisible is fixed per instance, so the hint reappears only when the caller builds
        // this row again with false.
        if (!this.keyboardVisible) {
            Text(
                text = "در مرحله آخر آگهی را برای بررسی ارسال کن یا به‌صورت پیش‌نویس نگه دار.",
                fontSize = 12.sp,
                color = Color.Gray
            )
        }
    }
}
