/*
 * Wraps the app's composable content in Material 3's default theme.
 */
package com.example.bleareascan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun BleAreaScanTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
