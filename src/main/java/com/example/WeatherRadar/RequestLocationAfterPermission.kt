/*
 * Handles a location request once permission is settled: a spinner shows while a fix is fetched.
 * On success, the fix is stored and the map is redrawn, and the foreground location service
 * starts. On failure, GPS is turned off and that service is stopped. The lightning worker is
 * scheduled only when both flags allow it, and state is saved last.
 */
package com.example.WeatherRadar

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import org.maplibre.android.geometry.LatLng

internal suspend fun MainActivity.requestLocationAfterPermission(backgroundLocationGranted: Boolean) {
    binding.loadingProgress.visibility = View.VISIBLE
    val location: LatLng? = fetchCurrentLocation()
    // The spinner is hidden once the suspending fetch returns, whether or not a location came
    // back.
    binding.loadingProgress.visibility = View.GONE
    if (location != null) {
        isGpsEnabled = true
        binding.gpsToggle.isChecked = true
        lastLocation = location
        // Coordinates are narrowed to Float for preferences, and apply writes asynchronously.
        getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).edit()
            .putFloat("last_location_lat", location.latitude.toFloat())
            .putFloat("last_location_lon", location.longitude.toFloat())
            .apply()
        updateLocationMarker()
        updateLightningDisplay()
        Log.d("MainActivity", "Fetched GPS location: $location")

        // Start LocationService
        val serviceIntent = Intent(this@requestLocationAfterPermission, LocationService::class.java).apply {
            // The service receives the caller's background-permission result as this flag.
            putExtra("requireBackground", backgroundLocationGranted)
        }
        startForegroundService(serviceIntent)
        Log.d("MainActivity", "Started LocationService")
    } else {
        isGpsEnabled = false
        binding.gpsToggle.isChecked = false
        stopService(Intent(this@requestLocationAfterPermission, LocationService::class.java))
        Toast.makeText(this@requestLocationAfterPermission, "Sijaintia ei saatu, varmista, että GPS on käytössä.", Toast.LENGTH_LONG).show()
        Log.d("MainActivity", "GPS disabled due to failure to fetch location")
    }
    // Reads the isGpsEnabled value just set, so a failed fetch never schedules the worker.
    if (isNotificationsEnabled && isGpsEnabled) {
        LightningUpdateWorker.schedule(this@requestLocationAfterPermission)
        Log.d("MainActivity", "Scheduled LightningUpdateWorker")
    }
    // Runs on both branches, after the GPS flag has its final value.
    saveState()
}
