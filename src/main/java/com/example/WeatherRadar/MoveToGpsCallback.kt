/*
 * Camera callback for the animated move to the saved GPS position. Both outcomes clear the
 * programmatic-move flag.
 */
package com.example.WeatherRadar

import android.util.Log
import org.maplibre.android.maps.MapLibreMap

class MoveToGpsCallback(
    private val activity: MainActivity,
    private val savedLat: Double,
    private val savedLon: Double
) : MapLibreMap.CancelableCallback {
    override fun onFinish() {
        activity.isProgrammaticMove = false
        // Setting this makes the next restoreMapPosition call return to the saved non-GPS view.
        activity.isLocateButtonClicked = true
        activity.isLocated = true
        Log.d("MapDebug", "Moved to GPS position: Lat=$savedLat, Lon=$savedLon")
    }

    override fun onCancel() {
        activity.isProgrammaticMove = false
        Log.d("MapDebug", "Move to GPS canceled")
    }
}
