@file:Suppress("UNCHECKED_CAST")

package com.example.bleareascan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each lambda is built once here and reused, not recreated on every composition.
 */
object `ComposableSingletons$MainActivityKt` {

  // Label of the start button
  internal val lambda_1: (RowScope, Composer, Int) -> Unit = run {
    val content: @Composable RowScope.() -> Unit = {
      Text(
        text = "スキャン開始"
      )
    }
    // Each key must differ from the others; the cast exposes the raw Composer-and-flags signature,
    // hence the file-wide unchecked-cast suppression.
    composableLambdaInstance(-82859394, false, content) as (RowScope, Composer, Int) -> Unit
  }

  // Label of the stop button
  internal val lambda_2: (RowScope, Composer, Int) -> Unit = run {
    val content: @Composable RowScope.() -> Unit = {
      Text(
        text = "スキャン停止"
      )
    }
    composableLambdaInstance(936401845, false, content) as (RowScope, Composer, Int) -> Unit
  }

  // Idle app with no devices and no-op callbacks
  internal val lambda_3: (Composer, Int) -> Unit = run {
    val content: @Composable () -> Unit = {
      BleApp(isScanning = false, devices = emptyList<DeviceSighting>(), avgScore = -67, lastScan = {  }, onStartScan = {  }, onStopScan = {  })
    }
    composableLambdaInstance(1330960993, false, content) as (Composer, Int) -> Unit
  }
}
