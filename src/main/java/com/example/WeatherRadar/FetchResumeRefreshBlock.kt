/*
 * Refreshes the observation layer on resume. It fetches FMI observations for the current range and
 * clears lastKnownFeatures. It then picks the newest timestamp index that has any station
 * observation within 15 minutes of it and passes that index to updateObservationLayer.
 */
package com.example.WeatherRadar

import android.util.Log

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope

import org.maplibre.android.maps.Style

private suspend fun MainActivity.fetchResumeRefreshBlock(scope: CoroutineScope, style: Style) {
    val obsSnapshot = fetchFmiObservations(radarTimeRangeHours)
    lastKnownFeatures.clear()

    // Find the newest FMI frame that has data (with 15 minute tolerance)
    val bestInitialIndex = timestampsObservations.indices.findLast {
        val t = timestampsObservations[it]
        val mainT = timestampMillis[t] ?: return@findLast false
        stationObservations.values.any { obsList ->
            obsList.any { obs ->
                val obsT = timestampMillis[obs.time]
                obsT != null && abs(obsT - mainT) <= 900_000L
            }
        }
    } ?: timestampsObservations.indices.lastOrNull() ?: 0

    updateObservationLayer(style, obsSnapshot, selectedDataType, bestInitialIndex)

    Log.d("MainActivity", "Resume: updated observation layer with bestInitialIndex=$bestInitialIndex, timestamp=${timestampsObservations.getOrNull(bestInitialIndex)}")
}
