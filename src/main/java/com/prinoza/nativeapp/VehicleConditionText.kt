package com.prinoza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.VehicleConditionText(name: String) {
    Text(name)
}
