/*
 * Scans for Bluetooth LE devices, keeps a timestamped sighting per device address, and plays the
 * default alarm tone while any sighting's RSSI is at or above a user-set threshold. The scan
 * callback adds or refreshes sightings, and a main-looper runnable drops stale ones every few
 * seconds; both then re-evaluate the alarm. The sightings list, scanning flag and threshold are
 * Compose state shared with the BleApp composable, which shows the devices in range and forwards
 * the slider and button actions back to the activity. The threshold is persisted in shared
 * preferences, and scanning starts on resume once the adapter, location and permission checks
 * pass.
 */
package com.example.bleareascan

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.bleareascan.ui.theme.BleAreaScanTheme
import kotlin.math.pow

class MainActivity : ComponentActivity() {

    /**
     * Resolved on first use, so the Bluetooth service is not queried until a scan is started or
     * stopped.
     */
    private val bluetoothAdapter by lazy { (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter }
    private val bleScanner by lazy { bluetoothAdapter.bluetoothLeScanner }
    /**
     * Backed by Compose state, so changes here recompose BleApp and flip which of the start and
     * stop buttons is enabled.
     */
    private var isScanning by mutableStateOf(false)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Replaced with a new list on every change rather than mutated, so each assignment is seen by
     * Compose.
     */
    private var discoveredDevices by mutableStateOf<List<DeviceSighting>>(emptyList())
    private var rssiThreshold by mutableStateOf(-67)
    private lateinit var alarmSound: Ringtone

    companion object {
        /**
         * With the 5 s check interval, a device last seen at time 0 survives the check at 10000 ms
         * and is dropped at the first check at or after 15000 ms, so removal lands 15 to 20 s
         * after its last sighting.
         */
        private const val DEVICE_TIMEOUT_MS = 15000L // Device is considered "lost" after 15 seconds
        private const val CHECK_INTERVAL_MS = 5000L  // Check for lost devices every 5 seconds
        private const val PREFS_NAME = "BleAreaScanPrefs"
        private const val PREF_KEY_RSSI = "rssi_threshold"
    }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
            if (perms.values.all { it }) {
                startScan()
            } else {
                Log.d("BleScan", "A permission was denied.")
            }
        }

    private val leScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            Log.d("BleScan", "Device found: ${result.device?.address ?: "N/A"}, RSSI: ${result.rssi}")

            val currentTime = System.currentTimeMillis()
            // Sightings are keyed by device address; a repeat address overwrites its entry in
            // place, so the list never holds duplicates and keeps first-seen order.
            val existingDeviceIndex = discoveredDevices.indexOfFirst { it.scanResult.device.address == result.device.address }

            if (existingDeviceIndex != -1) {
                // Device already exists, update it
                val updatedList = discoveredDevices.toMutableList()
                updatedList[existingDeviceIndex] = DeviceSighting(scanResult = result, lastSeen = currentTime)
                discoveredDevices = updatedList
            } else {
                // New device, add it
                discoveredDevices = discoveredDevices + DeviceSighting(scanResult = result, lastSeen = currentTime)
            }
            checkAlarmCondition() // Check alarm after every update
        }

        // Any scan failure tears the scan down through stopScan, which also silences the alarm and
        // clears the list.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Log.e("BleScan", "onScanFailed: code $errorCode")
            stopScan()
        }
    }

    // Runnable to periodically check for devices that have timed out
    private val periodicCheckRunnable = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            val originalSize = discoveredDevices.size

            // Filter out devices that haven't been seen in the last DEVICE_TIMEOUT_MS
            discoveredDevices = discoveredDevices.filter { now - it.lastSeen < DEVICE_TIMEOUT_MS }

            // A size change means at least one device timed out, which may be the last one that
            // was keeping the alarm on.
            if (originalSize != discoveredDevices.size) {
                checkAlarmCondition() // Re-check alarm if the list changed
            }
            // Re-posts itself, so the check keeps repeating until stopScan removes it from the
            // handler.
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before onResume, because startScan, stopScan and checkAlarmCondition all touch
        // this lateinit field.
        alarmSound = RingtoneManager.getRingtone(applicationContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        val sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Falls back to -67 dBm when nothing was saved, which is also the field's initial value.
        rssiThreshold = sharedPref.getInt(PREF_KEY_RSSI, -67)

        setContent {
            BleAreaScanTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    BleApp(
                        isScanning = isScanning,
                        devices = discoveredDevices,
                        rssiThreshold = rssiThreshold,
                        onRssiChange = {
                            rssiThreshold = it
                            sharedPref.edit().putInt(PREF_KEY_RSSI, it).apply()
                            if (isScanning) {
                                // Re-evaluated immediately, so dragging the slider starts or stops
                                // the alarm without waiting for the next scan result or timeout
                                // check.
                                checkAlarmCondition()
                            }
                        },
                        onStartScan = ::startScan,
                        onStopScan = ::stopScan
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Also triggers the permission request on first launch; the launcher callback calls
        // startScan again once permissions are granted.
        if (!isScanning) {
            startScan()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isScanning) {
            stopScan()
        }
    }

    private fun checkAlarmCondition() {
        // The comparison is inclusive: with a threshold of -67, a device at -67 or -60 counts, and
        // a device at -70 does not.
        val nearbyDevicesCount = discoveredDevices.count { it.scanResult.rssi >= rssiThreshold }

        if (nearbyDevicesCount > 0) {
            if (!alarmSound.isPlaying) {
                alarmSound.play()
            }
        } else {
            if (alarmSound.isPlaying) {
                alarmSound.stop()
            }
        }
    }

    private fun isLocationEnabled(): Boolean {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Either GPS or network location being enabled is enough.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun startScan() {
        if (!bluetoothAdapter.isEnabled) { Log.d("BleScan", "Bluetooth is disabled."); return }

        // Location service is required for BLE scanning on Android 11 and lower
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Returns before the permission check, so no permission dialog is shown while location
            // is off.
            if (!isLocationEnabled()) {
                Log.e("BleScan", "Location services are disabled. BLE scan may not work.")
                return
            }
        }

        // From Android 12 the Bluetooth scan and connect permissions are needed in addition to
        // fine location; below that only fine location is required.
        val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Only missing permissions are requested, so an empty result means everything is already
        // granted.
        val notGranted = requiredPermissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }

        if (notGranted.isNotEmpty()) {
            requestPermissionLauncher.launch(notGranted.toTypedArray())
        } else if (!isScanning) {
            isScanning = true
            // Cleared so that sightings from an earlier scan cannot trigger the alarm.
            discoveredDevices = emptyList()
            bleScanner.startScan(leScanCallback)
            handler.post(periodicCheckRunnable) // Start periodic checks
        }
    }

    private fun stopScan() {
        // Without the scan permission on Android 12 and later, the scanner and runnable are left
        // running and isScanning stays true, but the alarm and list below are still cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            Log.d("BleScan", "Could not stop scan, permission not granted.")
        } else {
            isScanning = false
            handler.removeCallbacks(periodicCheckRunnable) // Stop periodic checks
            bleScanner.stopScan(leScanCallback)
        }
        if (alarmSound.isPlaying) {
            alarmSound.stop()
        }
        discoveredDevices = emptyList()
    }
}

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
        // Log-distance model: -67 dBm gives ratio 0 and 1.0 m; -97 gives (30/30) and 10 m; -100
        // gives 1.1 and about 12.6 m; -30 gives about -1.23 and about 0.06 m.
        val ratio = (ref - rssi) / (10 * pathLossExp)
        return 10.0.pow(ratio).toFloat()
    }

    val estimatedDistance = rssiToDistance(rssiThreshold)
    Log.d("BleApp", "Using RSSI threshold: $rssiThreshold dBm (approx. ${"%.1f".format(estimatedDistance)} m)")

    // Uses the same inclusive rule as checkAlarmCondition, so the count shown matches the devices
    // that keep the alarm playing.
    val devicesInRange = devices.filter { it.scanResult.rssi >= rssiThreshold }
    // Strongest signal first, so the nearest devices by this estimate head the list.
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

            // toInt truncates toward zero, so a drag to -67.8 reports -67; the range limits the
            // threshold to -100 through -30 dBm.
            Slider(
                value = rssiThreshold.toFloat(),
                onValueChange = { onRssiChange(it.toInt()) },
                valueRange = -100f..-30f
            )
            Spacer(modifier = Modifier.height(16.dp))
            Button(
                onClick = onStartScan,
                enabled = !isScanning,
                content = ComposableSingletons.startButtonLabel
            )
            Button(
                onClick = onStopScan,
                enabled = isScanning,
                content = ComposableSingletons.stopButtonLabel
            )

            Spacer(modifier = Modifier.height(16.dp))
            Text("範囲内のデバイス一覧 (RSSI順):")
        }

        items(sortedDevices) { device ->
            val scanResult = device.scanResult
            // 名前が無い、または空のときはアドレスを表示
            val deviceName = scanResult.scanRecord?.deviceName.takeUnless { it.isNullOrEmpty() }
                ?: scanResult.device.address
            // The distance is computed per device from its own RSSI, unlike the header's distance,
            // which comes from the threshold.
            val distance = rssiToDistance(scanResult.rssi)
            Text(
                "$deviceName: ${scanResult.rssi} dBm (${"%.1f".format(distance)} m)",
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Renders the theme with a preview content lambda for the design tool only; it takes no part in
 * scanning.
 */
@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    BleAreaScanTheme(content = ComposableSingletons.idleAppPreview)
}
