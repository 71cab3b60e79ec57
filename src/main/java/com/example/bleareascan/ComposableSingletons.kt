package com.example.bleareascan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once here and reused, not recreated on every composition.
 */
object ComposableSingletons {

  // Label of the start button
  internal val startButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "スキャン開始"
    )
  }

  // Label of the stop button
  internal val stopButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "スキャン停止"
    )
  }

  // Idle app with no devices and no-op callbacks
  internal val idleAppPreview: @Composable () -> Unit = {
    BleApp(isScanning = false, devices = emptyList<DeviceSighting>(), rssiThreshold = -67, onRssiChange = {  }, onStartScan = {  }, onStopScan = {  })
  }
}
