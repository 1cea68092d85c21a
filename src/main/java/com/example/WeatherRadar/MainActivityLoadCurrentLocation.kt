package com.example.WeatherRadar

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.app.ActivityCompat

import com.google.android.gms.location.Priority

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

import org.maplibre.android.geometry.LatLng

/**
 * Loads the current device location.
 * Returns LatLng, or null if permission is denied, the location is unavailable or the fetch fails.
 */
suspend fun MainActivity.fetchCurrentLocation(): LatLng? {
    // Any exception, including a task failure rethrown by await, becomes null; a cancellation is
    // passed on.
    return try {
        // Only fine location is checked. A coarse-only grant returns null without fetching.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.e("MainActivity", "Cannot fetch location: ACCESS_FINE_LOCATION not granted")
            null
        } else {
            // No cancellation token is passed. Await suspends until the task completes or fails.
            val location = fusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY, null
            ).await()
            // The task can complete with no location, for example without a recent fix.
            location?.let { LatLng(it.latitude, it.longitude) } ?: run {
                Log.e("MainActivity", "Location fetch returned null")
                null
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("MainActivity", "Failed to fetch current location: ${e.message}")
        null
    }
}
