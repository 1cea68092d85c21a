/*
 * Fetches the current location once. If one is found, it is stored on the activity, saved to
 * preferences as floats, and the marker is redrawn. A null result changes nothing.
 */
package com.example.WeatherRadar

import android.content.SharedPreferences
import android.util.Log

suspend fun fetchInitialLocation(activity: MainActivity, prefs: SharedPreferences) {
    val location = activity.fetchCurrentLocation()
    if (location != null) {
        activity.lastLocation = location
        prefs.edit()
            .putFloat("last_location_lat", location.latitude.toFloat())
            .putFloat("last_location_lon", location.longitude.toFloat())
            .apply()
        Log.d("MainActivity", "Fetched initial GPS location for lightning: $location")
        activity.updateLocationMarker()
    }
}
