package com.example.WeatherRadar

import android.Manifest
import android.content.Context
import android.util.Log
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls every 10 seconds while the app is in the foreground and GPS is enabled;
// fetches a location only while none is known yet.
internal suspend fun MainActivity.startLocationRefresh(scope: CoroutineScope) {
    // The loop ends as soon as any condition turns false and does not restart itself, so turning
    // GPS back on or returning to the foreground needs a new call.
    while (scope.isActive && isAppInForeground && isGpsEnabled) {
        // Once a location is known, each pass only sleeps.
        if (lastLocation == null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            fetchCurrentLocation()?.let { location ->
                lastLocation = location
                getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).edit()
                    .putFloat("last_location_lat", location.latitude.toFloat())
                    .putFloat("last_location_lon", location.longitude.toFloat())
                    .apply()
                updateLocationMarker()
                Log.d("MainActivity", "Refreshed location: $location")
            }
        }
        // Waits 10,000 ms; delay is cancellable, so cancelling the scope ends the wait.
        delay(10 * 1000)
    }
}
