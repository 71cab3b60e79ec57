/*
 * Pairs one Bluetooth LE scan result with a lastSeen value.
 */
package com.example.bleareascan

import android.bluetooth.le.ScanResult

/**
 * Equality and hashCode cover both fields, so differing lastSeen values make sightings unequal.
 */
data class DeviceSighting (
    val scanResult: ScanResult,
    val lastSeen: Long
)
