/*
 * Fetches the device location with the loading spinner shown. On success it turns GPS on, stores
 * the coordinates in shared preferences, redraws the marker and lightning, starts the foreground
 * location service and schedules the lightning worker if notifications are on. On failure it turns
 * GPS off and shows a toast, but still schedules the worker when a custom location marker exists.
 * State is saved last on either path.
 */
package com.example.WeatherRadar

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast

// Handles the GPS toggle to fetch or refresh location when enabling GPS input.
internal suspend fun MainActivity.refreshGpsToggle() {
    // The spinner is hidden as soon as the suspending fetch returns, whether or not a location
    // came back.
    binding.loadingProgress.visibility = View.VISIBLE
    val location = fetchCurrentLocation()
    binding.loadingProgress.visibility = View.GONE
    if (location != null) {
        isGpsEnabled = true
        binding.gpsToggle.isChecked = true
        lastLocation = location
        // The Double coordinates are stored as Float.
        getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).edit()
            .putFloat("last_location_lat", location.latitude.toFloat())
            .putFloat("last_location_lon", location.longitude.toFloat())
            .apply()
        updateLocationMarker()
        updateLightningDisplay()
        Log.d("MainActivity", "Set GPS location: ${location.latitude}, ${location.longitude}")
        // Start LocationService in the foreground
        Intent(this, LocationService::class.java).also { intent ->
            intent.putExtra("requireBackground", true)
            startForegroundService(intent)
        }
        Log.d("MainActivity", "Started LocationService")
        // Schedule LightningUpdateWorker if notifications are enabled
        if (isNotificationsEnabled) {
            LightningUpdateWorker.schedule(this)
            Log.d("MainActivity", "Scheduled LightningUpdateWorker due to GPS enable")
        }
    } else {
        isGpsEnabled = false
        binding.gpsToggle.isChecked = false
        Toast.makeText(this, "Sijaintia ei saatu, varmista, että GPS on käytössä.", Toast.LENGTH_LONG).show()
        Log.d("MainActivity", "GPS disabled due to failure to fetch location")
        // If GPS fails but custom location is used, ensure worker runs
        if (isNotificationsEnabled && isUseCustomLocation && customLocationMarker != null) {
            LightningUpdateWorker.schedule(this)
            Log.d("MainActivity", "Scheduled LightningUpdateWorker due to custom location after GPS failure")
        }
    }
    // Reached on both the success and failure branches.
    saveState()
}
