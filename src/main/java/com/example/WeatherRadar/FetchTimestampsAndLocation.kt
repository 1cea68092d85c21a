/*
 * Loads the frame timestamps for the time slider, optionally refreshes the device location, and
 * then updates the map screen on the main thread. The isFetchingTimestamps flag keeps runs from
 * overlapping, and the finally block clears it. When a location is found, it is saved to
 * preferences and LocationService is started. When no location is found, GPS is switched off both
 * in preferences and on the toggle. If no timestamps arrive, a fallback map is shown; otherwise
 * the slider jumps to the newest frame.
 */
package com.example.WeatherRadar

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.fetchTimestampsAndLocation(prefs: SharedPreferences) {
    // This return comes before the try, so a rejected second call leaves the running call's flag
    // untouched.
    if (isFetchingTimestamps) return
    isFetchingTimestamps = true
    try {
        withContext(Dispatchers.Main) {
            binding.loadingProgress.visibility = View.VISIBLE
        }
        val startTime = System.currentTimeMillis()
        val selectedSatelliteLayer = prefs.getString("selectedSatelliteLayer", null)
        // A stored satellite layer name takes priority; with none stored, the radar WMS layer is
        // used.
        timestamps = if (selectedSatelliteLayer == null) {
            fetchWmsTimestamps("suomi_dbz_eureffin")
        } else {
            fetchSatelliteTimestamps(selectedSatelliteLayer)
        }
        Log.d("MainActivity", "fetchWmsTimestamps took ${System.currentTimeMillis() - startTime} ms, timestamps: $timestamps")
        // Without GPS enabled and fine-location permission, this step is skipped and lastLocation
        // keeps its previous value.
        if (isGpsEnabled && ActivityCompat.checkSelfPermission(
                this@fetchTimestampsAndLocation,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val location = fetchCurrentLocation()
            if (location != null) {
                lastLocation = location
                // Coordinates are stored as Float, so they lose Double precision.
                prefs.edit()
                    .putFloat("last_location_lat", location.latitude.toFloat())
                    .putFloat("last_location_lon", location.longitude.toFloat())
                    .apply()
                withContext(Dispatchers.Main) {
                    sijaintikeskityspainikeImage.visibility = View.VISIBLE
                }
                Log.d("MainActivity", "Fetched fresh GPS location: $location")
                // Start LocationService
                try {
                    val serviceIntent = Intent(this@fetchTimestampsAndLocation, LocationService::class.java)
                    startService(serviceIntent)
                    Log.d("MainActivity", "Started LocationService")
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to start LocationService: ${e.message}")
                }
            } else {
                // A null location turns GPS off in memory and in the persisted "gps_enabled" key,
                // so later runs skip this step until GPS is re-enabled.
                isGpsEnabled = false
                prefs.edit().putBoolean("gps_enabled", false).apply()
                withContext(Dispatchers.Main) {
                    binding.gpsToggle.isChecked = false
                    Toast.makeText(
                        this@fetchTimestampsAndLocation,
                        "Sijaintia ei saatu, varmista, että GPS on käytössä.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        withContext(Dispatchers.Main) {
            binding.loadingProgress.visibility = View.GONE
            if (timestamps.isNotEmpty()) {
                // The newest frame is selected: with 12 timestamps, the index and the slider max
                // both become 11.
                selectedTimeIndex = timestamps.size - 1
                binding.timeSlider.max = timestamps.size - 1
                binding.timeSlider.progress = selectedTimeIndex
                binding.timeLabel.text = formatLocalTime(timestamps[selectedTimeIndex])
                // If all three layer lists are empty, the map is built from scratch; otherwise
                // only the slider is rebuilt.
                if (wmsLayers.isEmpty() && satelliteLayers.isEmpty() && radarLayers.isEmpty()) {
                    setupMap()
                } else {
                    setupSlider()
                }
                if (isLightningEnabled) {
                    // On failure, this returns only from the withContext block, leaving
                    // hasShownLoadingToast unchanged.
                    if (!waitForMapInitialization()) {
                        Log.e("MainActivity", "Map style not loaded after waiting")
                        Toast.makeText(this@fetchTimestampsAndLocation, "Karttavirhe", Toast.LENGTH_SHORT).show()
                        return@withContext
                    }
                    // The order matters: cached data is applied first, then new data is fetched,
                    // then the display is redrawn.
                    cacheLightningData() // Cache data first
                    updateLightningData() // Fetch new data
                    updateLightningDisplay() // Update display
                    hasShownLoadingToast = false
                    Log.d("MainActivity", "Reset hasShownLoadingToast after successful data load")
                } else {
                    hasShownLoadingToast = false
                    Log.d("MainActivity", "Reset hasShownLoadingToast after successful data load")
                }
            } else {
                binding.timeLabel.text = "No Data"
                setupFallbackMap()
                Toast.makeText(this@fetchTimestampsAndLocation, "Datan latausvirhe", Toast.LENGTH_SHORT).show()
            }
        }
    } finally {
        // The flag is cleared even after an exception or an early return, so later calls are not
        // blocked.
        isFetchingTimestamps = false
    }
}
