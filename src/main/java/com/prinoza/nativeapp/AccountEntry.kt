/*
 * Holds one account menu row: a title, a vector icon and an action string.
 */
package com.prinoza.nativeapp

import androidx.compose.ui.graphics.vector.ImageVector

data class AccountEntry(val title: String, val icon: ImageVector, val action: String)
