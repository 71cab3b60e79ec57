package com.example.bleareascan

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.media.AudioManager
import android.media.RingtoneManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The permissions that MainActivity asks for on Android 12 and later, in its order. */
val scanPermissions = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)

/** Sets Robolectric's host up as a device would be: Bluetooth on, an alarm sound, and the permissions. */
fun setUpHost(grantPermissions: Boolean = true) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), ShadowMediaPlayer.MediaInfo(60_000, 0))
    (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    if (grantPermissions) shadowOf(app).grantPermissions(*scanPermissions.toTypedArray())
}

/** Starts the app in Robolectric, Android's host here, and prints what its screen shows: `mvn -B test -Dtest=StartApp`. */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        setUpHost()
        ActivityScenario.launch(MainActivity::class.java)
        println(compose.onRoot().printToString())
    }
}
