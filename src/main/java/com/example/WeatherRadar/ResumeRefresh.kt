/*
 * Refreshes the map state when the activity resumes: it waits for the map, restores or fetches the
 * user's location, then reloads data and repaints. If the map never initializes, a fallback map is
 * shown instead and nothing else runs. A saved location is used only while no live location is
 * known. A fresh GPS fix overwrites it and starts the location service if needed. The progress
 * indicator is shown at the start and hidden on every exit path.
 */
package com.example.WeatherRadar

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import org.maplibre.android.geometry.LatLng

suspend fun MainActivity.refreshOnResume() {
    binding.loadingProgress.visibility = View.VISIBLE
    if (!waitForMapInitialization()) {
        Log.e("MainActivity", "Map not initialized in onResume, falling back to setupFallbackMap")
        setupFallbackMap()
        Toast.makeText(this, "Kartta ei latautunut", Toast.LENGTH_SHORT).show()
        binding.loadingProgress.visibility = View.GONE
        return
    }

    val prefs = getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
    // 64.2 and 25.9 act as "nothing saved" values. A saved location with either coordinate exactly
    // equal to its default is not restored.
    val savedLat = prefs.getFloat("last_location_lat", 64.2f).toDouble()
    val savedLon = prefs.getFloat("last_location_lon", 25.9f).toDouble()
    // Defaults are stored as floats, so compare against their float value
    if (isGpsEnabled && savedLat != 64.2f.toDouble() && savedLon != 25.9f.toDouble() && lastLocation == null) {
        lastLocation = LatLng(savedLat, savedLon)
        updateLocationMarker()
        Log.d("MainActivity", "Restored last location from SharedPreferences: lat=$savedLat, lon=$savedLon")
    }

    if (isGpsEnabled && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        // When the fetch returns null, only a warning is logged and any restored location stays.
        fetchCurrentLocation()?.let { location ->
            lastLocation = location
            // Coordinates are stored as floats, so they keep only about seven significant digits.
            prefs.edit()
                .putFloat("last_location_lat", location.latitude.toFloat())
                .putFloat("last_location_lon", location.longitude.toFloat())
                .apply()
            updateLocationMarker()
            Log.d("MainActivity", "Fetched fresh GPS location: $location")
            // Starts the service only if it is not already running. A failure to start is logged
            // and does not stop the refresh.
            if (!UpdateChecker.isServiceRunning(this, LocationService::class.java.name)) {
                try {
                    val serviceIntent = Intent(this, LocationService::class.java)
                    startForegroundService(serviceIntent)
                    Log.d("MainActivity", "Started LocationService in onResume")
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to start LocationService in onResume: ${e.message}")
                }
            }
        } ?: Log.w("MainActivity", "Failed to fetch GPS location in onResume")
    }

    // Any exception from the refresh or redraw replaces the map with the fallback map and shows a
    // toast.
    try {
        fetchResumeRefresh()
        if (isGpsEnabled && lastLocation != null) {
            // Redraws the marker after the refresh so it reflects the final location.
            updateLocationMarker()
        }
        if (isLightningEnabled) {
            updateLightningDisplay()
        }
        mapLibreMap.triggerRepaint()
        Log.d("MainActivity", "Completed onResume refresh")
    } catch (e: Exception) {
        Log.e("MainActivity", "Failed to refresh in onResume: ${e.message}", e)
        Toast.makeText(this, "Päivitys epäonnistui", Toast.LENGTH_SHORT).show()
        setupFallbackMap()
    }
    binding.loadingProgress.visibility = View.GONE
}
