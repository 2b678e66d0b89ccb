/*
 * Picks one of two row labels from the rule's notifyDevice flag.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.NotifyToggleLabel(rule: RadarRule) {
	Text(if (rule.notifyDevice) "خاموش کردن اعلان گوشی" else "فعال کردن اعلان گوشی")
}
