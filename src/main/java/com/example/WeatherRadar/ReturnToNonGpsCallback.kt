/*
 * Camera callback for returning to the saved non-GPS view. Finishing clears the locate flags, so
 * the next restoreMapPosition goes to GPS. Canceling only clears the programmatic-move flag.
 */
package com.example.WeatherRadar

import android.util.Log
import org.maplibre.android.maps.MapLibreMap

class ReturnToNonGpsCallback(private val activity: MainActivity) : MapLibreMap.CancelableCallback {
    override fun onFinish() {
        activity.isProgrammaticMove = false
        activity.isLocateButtonClicked = false
        activity.isLocated = false
        Log.d("MapDebug", "Returned to non-GPS position: Lat=${activity.latNotGPSPos}, Lon=${activity.lonNotGPSPos}, Zoom=${activity.zoomNotGPSPos}")
    }

    override fun onCancel() {
        activity.isProgrammaticMove = false
        Log.d("MapDebug", "Return to non-GPS canceled")
    }
}
