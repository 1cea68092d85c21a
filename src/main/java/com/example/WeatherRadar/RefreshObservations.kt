/*
 * Fetches observations for the current radar time range, then redraws the observation layer at the
 * last timestamp index. Any exception is logged and not rethrown.
 */
package com.example.WeatherRadar

import android.util.Log

suspend fun refreshObservations(activity: MainActivity) {
    try {
        // With type "off" nothing is fetched, but the layer is still updated with that type.
        if (activity.selectedDataType != "off") {
            activity.fetchFmiObservations(activity.radarTimeRangeHours)
        }
        activity.selectedObservationLayer = activity.selectedDataType
        // style is null before a style loads; the layer update is then skipped.
        activity.mapLibreMap.style?.let { style ->
            activity.updateObservationLayer(style, activity.observations, activity.selectedDataType, activity.timestampsObservations.lastIndex)
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Failed to update observations: ${e.message}")
    }
}
