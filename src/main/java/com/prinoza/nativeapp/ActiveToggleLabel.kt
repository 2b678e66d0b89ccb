/*
 * Picks one of two row labels from the rule's active flag.
 */
package com.prinoza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ActiveToggleLabel(rule: RadarRule) {
	Text(if (rule.active) "توقف" else "فعال\u200cسازی")
}
