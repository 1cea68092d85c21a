/*
 * Switches location tracking on or off, branching on isGpsEnabled rather than on the toggle's
 * checked state.
 */
package com.example.WeatherRadar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

/**
 * Request code sent along with the location permission request below.
 */
const val LOCATION_PERMISSION_REQUEST = 1

/**
 * Turns GPS on, asking for the location permissions first when they are missing, or off: the
 * location service stops and the marker goes.
 */
suspend fun MainActivity.toggleGps() {
    if (!isGpsEnabled) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With the permission already granted, refreshGpsToggle does the switching on.
            refreshGpsToggle()
        } else {
            // The switch is held off until the permission is granted.
            binding.gpsToggle.isChecked = false
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                LOCATION_PERMISSION_REQUEST
            )
        }
    } else {
        // Cleared first, so the marker redraw and the lightning text no longer use the GPS fix.
        isGpsEnabled = false
        binding.gpsToggle.isChecked = false
        stopService(Intent(this, LocationService::class.java))
        updateLocationMarker()
        saveState()
        updateLightningDisplay()
    }
}
