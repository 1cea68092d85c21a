/*
 * Switches the map between a saved non-GPS view and the last GPS position. In locate mode it
 * animates back to the stored non-GPS camera. Otherwise it records the current camera, turns GPS
 * on if it is off, and animates to the saved GPS point. isProgrammaticMove is set before each
 * animation and cleared by either callback.
 */
package com.example.WeatherRadar

import android.content.SharedPreferences
import android.util.Log
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng

suspend fun restoreMapPosition(activity: MainActivity, prefs: SharedPreferences) {
    // MoveToGpsCallback sets this flag when its move finishes, and ReturnToNonGpsCallback clears
    // it.
    if (activity.isLocateButtonClicked) {
        activity.isProgrammaticMove = true
        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(activity.latNotGPSPos, activity.lonNotGPSPos))
            .zoom(activity.zoomNotGPSPos.toDouble())
            .build()
        activity.mapLibreMap.animateCamera(
            CameraUpdateFactory.newCameraPosition(cameraPosition),
            500,
            ReturnToNonGpsCallback(activity)
        )
    } else {
        // Save current position
        activity.mapLibreMap.cameraPosition.let { camera ->
            activity.latNotGPSPos = camera.target?.latitude ?: 64.2
            activity.lonNotGPSPos = camera.target?.longitude ?: 25.9
            // Zoom is truncated, for example 7.8 becomes 7.
            activity.zoomNotGPSPos = camera.zoom.toInt()
            Log.d("MapDebug", "Saved non-GPS position: Lat=${activity.latNotGPSPos}, Lon=${activity.lonNotGPSPos}, Zoom=${activity.zoomNotGPSPos}")
        }
        // Turn GPS on if it is off
        if (!activity.isGpsEnabled) {
            activity.toggleGps()
        }
        // Move to last saved GPS position
        val savedLat = prefs.getFloat("last_location_lat", 0f).toDouble()
        val savedLon = prefs.getFloat("last_location_lon", 0f).toDouble()
        // Both values read 0 when nothing was saved, and then no move happens.
        if (savedLat != 0.0 || savedLon != 0.0) {
            activity.isProgrammaticMove = true
            val cameraPosition = CameraPosition.Builder()
                .target(LatLng(savedLat, savedLon))
                .zoom(activity.gpsZoomLevel.toDouble())
                .build()
            activity.mapLibreMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(cameraPosition),
                500,
                MoveToGpsCallback(activity, savedLat, savedLon)
            )
        }
    }
}
