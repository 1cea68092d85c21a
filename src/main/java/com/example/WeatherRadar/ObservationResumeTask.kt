/*
 * Refreshes the observation layer after a resume. It forces a new fetch over the radar time range,
 * picks the frame to show from the station readings, and passes both to updateObservationLayer.
 */
package com.example.WeatherRadar

import android.util.Log

import kotlin.math.abs

import org.maplibre.android.maps.Style

class ObservationResumeTask(private val activity: MainActivity, private val style: Style) {

    suspend fun execute() {
        // The last observation fetch time is reset before fetching, as the time-range listener
        // also does.
        activity.lastFetchTimeObs = null
        val observations = activity.fetchFmiObservations(activity.radarTimeRangeHours)

        // Latest observation timestamp that has a station reading within 15 minutes
        val targetIndex = activity.timestampsObservations.indices.lastOrNull { index ->
            val timestamp = activity.timestampsObservations[index]
            // Timestamps without a millis entry are skipped. An observation counts when it lies
            // within 15 minutes of the frame, e.g. a 10:00 frame matches a reading at 10:12 but
            // not one at 10:16.
            val timestampMillis = activity.timestampMillis[timestamp] ?: return@lastOrNull false
            activity.stationObservations.values.any { it.any { obs ->
                val obsTimeMillis = activity.timestampMillis[obs.time] ?: return@any false
                abs(obsTimeMillis - timestampMillis) <= 15 * 60_000
            } }
        } ?: activity.timestampsObservations.indices.last

        activity.updateObservationLayer(style, observations, activity.selectedDataType, targetIndex)
        // The log reports the radar frame at selectedTimeIndex, not targetIndex.
        Log.d("MainActivity RESUME OBSERVATION",
            "Updated observation layer for timestamp=${
                activity.timestamps.getOrNull(activity.selectedTimeIndex)
            }")
    }
}
