/*
 * Fetches one GPS fix while the progress bar shows. On success, the fix becomes the last location,
 * is saved and drawn. On failure, GPS is switched off and that state is saved.
 */
package com.example.WeatherRadar

import android.content.SharedPreferences
import android.util.Log

suspend fun MainActivity.loadInitialLocation(prefs: SharedPreferences) {
    binding.loadingProgress.visibility = android.view.View.VISIBLE
    val newLocation = fetchCurrentLocation()
    binding.loadingProgress.visibility = android.view.View.GONE
    if (newLocation != null) {
        lastLocation = newLocation
        // Stored as floats, the coordinates keep only about seven significant digits.
        prefs.edit()
            .putFloat("last_location_lat", newLocation.latitude.toFloat())
            .putFloat("last_location_lon", newLocation.longitude.toFloat())
            .apply()
        Log.d("MainActivity", "Fetched fresh GPS location: $newLocation")
        updateLocationMarker()
    } else {
        isGpsEnabled = false
        binding.gpsToggle.isChecked = false
        saveState()
        Log.d("MainActivity", "Failed to fetch initial GPS location, disabled GPS")
    }
}
