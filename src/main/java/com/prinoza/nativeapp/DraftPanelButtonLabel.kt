/*
 * Two composable label holders for a draft panel's buttons: one switches its text on a shared
 * working flag and the review action, and the other always shows the same save text.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DraftPanelButtonLabel(
    private val reviewAction: String,
    private val working: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
                                            // The working label takes priority over the review
                                            // action, and only the exact value "resubmit" picks
                                            // the resubmit text; any other action, including an
                                            // empty one, falls to the default submit text.
                                            Text(
                                                if (working.value) "در حال انجام…" else when (reviewAction) {
                                                    "resubmit" -> "ارسال مجدد برای بررسی"
                                                    else -> "ارسال آگهی برای بررسی"
                                                }
                                            )
                                        }
}

internal class DraftPanelSaveDraftLabel {
    @Composable
    fun Content() {
        Text("ذخیره پیش‌نویس")
    }
}
