package com.example.WeatherRadar

import android.util.Log
import android.widget.Toast
import kotlin.math.abs
import org.maplibre.android.maps.Style

internal suspend fun MainActivity.loadObservationLayer(style: Style?) = try {
            // To find which timestamps have observations, try every available timestamp.
            // Find the newest relevant timestamp with observations to pick a sensible initial display
            val observations = fetchFmiObservations(radarTimeRangeHours)

            // Scans from the newest index backwards. With no match it falls back to the last
            // index, which throws if timestampsObservations is empty.
            val newestRelevantIndex = timestampsObservations.indices
                .lastOrNull { idx ->
                    val ts = timestampsObservations[idx]
                    // Timestamps with no millisecond value never match.
                    val time = timestampMillis[ts] ?: return@lastOrNull false
                    stationObservations.any { (_, obsList) ->
                        obsList.any { obs ->
                            val obsTime = timestampMillis[obs.time]
                            // Counts as a match within 15 minutes either way: 15 * 60 * 1000 =
                            // 900000 ms.
                            obsTime != null && abs(obsTime - time) <= 15 * 60 * 1000L
                        }
                    }
                } ?: timestampsObservations.indices.last
            // Always update observation layer with latest data
            updateObservationLayer(style!!, observations, selectedDataType, newestRelevantIndex)
    } catch (e: Exception) {
        // Any failure, including a null style, is logged and shown as a short toast.
        Log.e("MainActivity", "Failed to fetch observations: ${e.message}")
        Toast.makeText(this@loadObservationLayer, "Havaintojen lataus epäonnistui", Toast.LENGTH_SHORT).show()
    }
