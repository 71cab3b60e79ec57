package com.example.bleareascan

import android.util.Log
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bleareascan.ui.theme.BleAreaScanTheme
import kotlin.math.pow

@Composable
fun BleApp(
    isScanning: Boolean,
    devices: List<DeviceSighting>,
    rssiThreshold: Int,
    onRssiChange: (Int) -> Unit,
    onStartScan: () -> Unit,
    onStopScan: () -> Unit
) {
    /**
     * 簡易的な RSSI -> 距離計算
     */
    fun rssiToDistance(rssi: Int): Float {
        val ref = -67.0 // 1mの基準
        val pathLossExp = 3.0 // 伝搬損失係数（環境により変動）
        // Log-distance path loss: every 30 dB (10 × 3) below the 1 m reference multiplies the
        // distance by 10, so -97 dBm gives 10 m and -37 dBm gives 0.1 m.
        val ratio = (ref - rssi) / (10 * pathLossExp)
        return 10.0.pow(ratio).toFloat()
    }

    val estimatedDistance = rssiToDistance(rssiThreshold)
    // This runs on every recomposition, so it logs again each time the slider moves.
    Log.d("BleApp", "Using RSSI threshold: $rssiThreshold dBm (approx. ${"%.1f".format(estimatedDistance)} m)")

    // The threshold is inclusive, and the count shown above comes from this same filtered list.
    val devicesInRange = devices.filter { it.scanResult.rssi >= rssiThreshold }
    // Strongest signal first, which is also the nearest by the distance estimate.
    val sortedDevices = devicesInRange.sortedByDescending { it.scanResult.rssi }

    LazyColumn(modifier = Modifier
        .padding(16.dp)
        .fillMaxSize()) {

        item {
            if (isScanning) {
                Text("スキャン中...")
            }
            Text(
                "検出範囲のBLEデバイス数: ${devicesInRange.size}"
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text("RSSIしきい値: $rssiThreshold dBm")
            Text("（おおよその距離: ${"%.1f".format(estimatedDistance)} m）")

            // toInt truncates toward zero, so -45.7 becomes -45. The range spans about 12.6 m at
            // -100 down to 0.1 m at -30.
            Slider(
                value = rssiThreshold.toFloat(),
                onValueChange = { onRssiChange(it.toInt()) },
                valueRange = -100f..-30f
            )
            Spacer(modifier = Modifier.height(16.dp))
            Button(
                onClick = onStartScan,
                enabled = !isScanning
            ) {
                Text("スキャン開始")
            }
            Button(
                onClick = onStopScan,
                enabled = isScanning
            ) {
                Text("スキャン停止")
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text("範囲内のデバイス一覧 (RSSI順):")
        }

        items(sortedDevices) { device ->
            val scanResult = device.scanResult
            // 名前が無い、または空のときはアドレスを表示
            val deviceName = scanResult.scanRecord?.deviceName.takeUnless { it.isNullOrEmpty() }
                ?: scanResult.device.address
            val distance = rssiToDistance(scanResult.rssi)
            Text(
                "$deviceName: ${scanResult.rssi} dBm (${"%.1f".format(distance)} m)",
                fontSize = 13.sp,
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    BleAreaScanTheme {

    }
}
