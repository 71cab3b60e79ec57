/*
 * Drives MainActivity inside Robolectric and checks its screen, Bluetooth LE scan, alarm sound and
 * saved threshold. Each test first calls setUpHost, then launches the activity through
 * ActivityScenario. The Compose rule reads the screen the activity sets. Scan results are fed
 * straight into the callback that the shadow LE scanner holds. Time is moved forward on the paused
 * main looper so that readings go stale.
 */
package com.example.bleareascan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.Ringtone
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp", instrumentedPackages = ["com.example.bleareascan"])
class MainActivityTest {
    /**
     * The rule is empty because ActivityScenario, not the rule, launches the activity; the rule
     * still finds that activity's Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * The threshold is stored here under the key "rssi_threshold", so tests can seed the value
     * before launch and read it back after a restart.
     */
    private val prefs = app.getSharedPreferences("BleAreaScanPrefs", Context.MODE_PRIVATE)

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    private fun ActivityScenario<MainActivity>.activity(): MainActivity {
        // Robolectric runs onActivity at once on the test thread, so the lateinit value is set
        // before the return.
        lateinit var activity: MainActivity
        onActivity { activity = it }
        return activity
    }

    /**
     * The number of registered callbacks shows whether a scan is running: one while scanning, none
     * after a stop.
     */
    private fun scanCallbacks(): Set<ScanCallback> = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    private fun see(address: String, rssi: Int, name: String? = null) {
        // Builds one advertising structure: a length byte that counts the type byte plus the name
        // bytes, then type 0x09 (complete local name). For "Old" this gives 4, 0x09, 'O', 'l',
        // 'd'. An empty name gives just 1, 0x09, and a null name gives no scan record at all.
        val record = name?.let { ScanRecord.parseFromBytes(byteArrayOf((it.length + 1).toByte(), 0x09) + it.toByteArray()) }
        // single() makes the test fail unless exactly one scan callback is registered.
        scanCallbacks().single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice(address), record, rssi, 0))
        compose.waitForIdle()
    }

    /**
     * Device rows end in " m)" with an ASCII parenthesis; the distance header uses a full-width
     * one, so it is never counted as a row.
     */
    private fun rows() = compose.onAllNodesWithText(" m)", substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }

    private fun passSeconds(seconds: Long) {
        // Moves the paused main looper's clock forward and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    /** Answers the activity's pending permission request as the system's dialog would. */
    private fun answerPermissionRequest(activity: MainActivity, answer: Int) {
        // The request goes out as an activity-for-result intent that carries the permission names.
        // The reply repeats those names and gives the same answer for each one.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { answer }))
        compose.waitForIdle()
    }

    private fun alarm(activity: MainActivity): Ringtone =
        MainActivity::class.java.getDeclaredField("alarmSound").apply { isAccessible = true }.get(activity) as Ringtone

    private fun logged(message: String) = ShadowLog.getLogsForTag("BleScan").any { it.msg == message }

    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()
    private fun lacks(text: String) = compose.onNodeWithText(text, substring = true).assertDoesNotExist()

    private fun moveSlider(to: Float) {
        // Sets the slider's value through its SetProgress action; the value passed in is an RSSI
        // in dBm.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(to) }
        compose.waitForIdle()
    }

    @Test
    fun launchShowsTheSavedThresholdAndScans() {
        setUpHost()
        // commit() writes the value before the activity reads it at launch. The test expects -70
        // dBm to show as about 1.3 m.
        prefs.edit().putInt("rssi_threshold", -70).commit()
        launch()
        shows("検出範囲のBLEデバイス数: 0")
        shows("RSSIしきい値: -70 dBm")
        shows("（おおよその距離: 1.3 m）")
        shows("範囲内のデバイス一覧 (RSSI順):")
        shows("スキャン中...")
        // While a scan is running, only the stop button is enabled.
        compose.onNodeWithText("スキャン開始").assertIsNotEnabled()
        compose.onNodeWithText("スキャン停止").assertIsEnabled()
    }

    @Test
    fun lostDevicesLeaveAfter15Seconds() {
        setUpHost()
        val activity = launch().activity()
        // The first device is seen at t=0 and the second at t=10. At t=20 only the second, 10 s
        // old, is left. At t=30 both are gone, so readings expire somewhere between 10 and 20 s
        // old, and the alarm stops when the list is empty.
        see("00:00:00:00:00:01", -60, "Old")
        passSeconds(10)
        see("00:00:00:00:00:02", -62, "New")
        passSeconds(10)
        assertEquals(listOf("New: -62 dBm (0.7 m)"), rows())
        assertTrue(alarm(activity).isPlaying)
        passSeconds(10)
        assertEquals(emptyList<String>(), rows())
        shows("検出範囲のBLEデバイス数: 0")
        assertFalse(alarm(activity).isPlaying)
    }

    @Test
    fun startScanningOnResumeAndByTheButton() {
        setUpHost()
        launch()
        // Resuming the activity starts a scan on its own.
        assertEquals(1, scanCallbacks().size)
        compose.onNodeWithText("スキャン停止").performClick()
        assertEquals(0, scanCallbacks().size)
        lacks("スキャン中...")
        compose.onNodeWithText("スキャン開始").performClick()
        assertEquals(1, scanCallbacks().size)
        shows("スキャン中...")
        compose.onNodeWithText("スキャン開始").assertIsNotEnabled()
        compose.onNodeWithText("スキャン停止").assertIsEnabled()
    }

    @Test
    fun startScanningNeedsBluetoothAndPermissions() {
        setUpHost(grantPermissions = false)
        // With Bluetooth off, no scan is registered and the activity logs the reason.
        shadowOf(adapter).setEnabled(false)
        launch().close()
        assertTrue(scanCallbacks().isEmpty())
        assertTrue(logged("Bluetooth is disabled."))

        shadowOf(adapter).setEnabled(true)
        val activity = launch().activity()
        // The permissions are requested in the same order as scanPermissions.
        assertEquals(scanPermissions, shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED)
        assertTrue(scanCallbacks().isEmpty())
        assertTrue(logged("A permission was denied."))

        // Pressing start asks for the permissions again; once they are granted, the scan
        // registers.
        compose.onNodeWithText("スキャン開始").performClick()
        shadowOf(app).grantPermissions(*scanPermissions.toTypedArray())
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED)
        assertEquals(1, scanCallbacks().size)
    }

    @Test
    fun scanResultsListTheDevicesInRangeStrongestFirst() {
        setUpHost()
        launch()
        see("00:00:00:00:00:01", -60, "Alpha")
        // An empty name makes the row show the address instead. The -80 reading falls below the
        // launch threshold. A second reading for the same address replaces the first, so the
        // device shows -67, not -60. Rows sort strongest first.
        see("00:00:00:00:00:02", -50, "")
        see("00:00:00:00:00:03", -80, "Far")
        see("00:00:00:00:00:01", -67, "Alpha")
        assertEquals(listOf("00:00:00:00:00:02: -50 dBm (0.3 m)", "Alpha: -67 dBm (1.0 m)"), rows())
        shows("検出範囲のBLEデバイス数: 2")
        // SCAN_FAILED_INTERNAL_ERROR is code 3, and the activity logs that number.
        scanCallbacks().single().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        compose.waitForIdle()
        assertTrue(logged("onScanFailed: code 3"))
    }

    @Test
    fun thresholdFiltersTheListAndIsSaved() {
        setUpHost()
        val scenario = launch()
        see("00:00:00:00:00:01", -60, "Near")
        // -75 dBm is out of range at launch but in range after the threshold drops to -80. The new
        // value is kept across a close and relaunch.
        see("00:00:00:00:00:02", -75, "Far")
        assertEquals(listOf("Near: -60 dBm (0.6 m)"), rows())
        moveSlider(-80f)
        shows("RSSIしきい値: -80 dBm")
        shows("（おおよその距離: 2.7 m）")
        shows("検出範囲のBLEデバイス数: 2")
        assertEquals(listOf("Near: -60 dBm (0.6 m)", "Far: -75 dBm (1.8 m)"), rows())
        scenario.close()
        launch()
        shows("RSSIしきい値: -80 dBm")
    }

    @Test
    fun alarmPlaysWhileADeviceIsInRange() {
        setUpHost()
        val activity = launch().activity()
        assertFalse(alarm(activity).isPlaying)
        see("00:00:00:00:00:01", -60, "Near")
        assertTrue(alarm(activity).isPlaying)
        // At -50 the -60 device no longer counts as in range, so the alarm stops.
        moveSlider(-50f)
        assertFalse(alarm(activity).isPlaying)
    }

    @Test
    fun stopScanningSilencesAndClears() {
        setUpHost()
        val scenario = launch()
        val destroyed = scenario.activity()
        see("00:00:00:00:00:01", -60, "Near")
        assertTrue(alarm(destroyed).isPlaying)
        // A destroyed screen stops its scan and alarm; the new one scans on its own.
        scenario.recreate()
        assertFalse(alarm(destroyed).isPlaying)
        val activity = scenario.activity()
        see("00:00:00:00:00:01", -60, "Near")
        assertTrue(alarm(activity).isPlaying)
        // With BLUETOOTH_SCAN denied, stopping fails and the callback stays registered. The list
        // is cleared and the alarm stops anyway.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        compose.onNodeWithText("スキャン停止").performClick()
        assertTrue(logged("Could not stop scan, permission not granted."))
        assertFalse(alarm(activity).isPlaying)
        assertEquals(emptyList<String>(), rows())
        assertEquals(1, scanCallbacks().size)

        // The host has no remote ringtone player, so the alarm can't sound again here once stopped.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        see("00:00:00:00:00:01", -60, "Near")
        compose.onNodeWithText("スキャン停止").performClick()
        // After a stop with the permission granted, no callback remains and the main looper has no
        // task scheduled.
        assertTrue(scanCallbacks().isEmpty())
        assertEquals(emptyList<String>(), rows())
        shows("検出範囲のBLEデバイス数: 0")
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun previewShowsTheIdleApp() {
        setUpHost()
        val scenario = launch()
        // The preview content shows the idle state: not scanning, no devices and a -67 dBm
        // threshold, which is about 1.0 m.
        scenario.onActivity { it.setContent { DefaultPreview() } }
        shows("検出範囲のBLEデバイス数: 0")
        shows("RSSIしきい値: -67 dBm")
        shows("（おおよその距離: 1.0 m）")
        lacks("スキャン中...")
        compose.onNodeWithText("スキャン開始").assertIsEnabled()
        compose.onNodeWithText("スキャン停止").assertIsNotEnabled()
    }
}
