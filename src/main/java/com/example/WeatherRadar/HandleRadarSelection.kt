/*
 * Switches the map's radar view when the user picks a radar and type. Picking the radar and type
 * already shown switches back to the nationwide composite; any other pick loads that radar's own
 * layer. Both paths fetch a fresh timestamp list, keep the time slider near the previously shown
 * time, and update the slider and label before drawing layers. Afterwards the lightning layer is
 * reset to live data. The finally block always clears isSwitchingRadar and hides the progress
 * indicator, even after an early return or an exception.
 */
package com.example.WeatherRadar

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.delay
import org.maplibre.android.camera.CameraUpdateFactory

/**
 * Suspends on timestamp fetches and on the layer-wait delay, so it must run inside a coroutine.
 * type is matched against currentRadarType to detect a repeated pick, and as "vrad" for the zoom
 * case.
 */
suspend fun MainActivity.handleRadarSelection(
    radarName: String,
    type: String,
) {
    binding.loadingProgress.visibility = View.VISIBLE // Show loading indicator

    try {
        Log.d("MainActivity", "Handling radar selection: radarName=$radarName, type=$type")

        // Store the current timestamp (if any)
        val currentTimestamp = timestamps.getOrNull(selectedTimeIndex)

        // Selecting the current radar again switches back to the nationwide composite
        if (radarName == currentRadarName && type == currentRadarType) {
            removeCurrentRadarLayer()
            currentRadarName = null
            currentRadarType = null
            selectedMarker = null
            kuopioVradTimestampElevations = emptyMap() // Clear timestamp elevations
            // The composite's timestamps replace those of the radar that was just deselected. The
            // slider state below depends on this new list.
            timestamps = fetchWmsTimestamps("suomi_dbz_eureffin")
            if (timestamps.isNotEmpty()) {
                // Preserve timestamp if possible
                selectedTimeIndex =
                    if (currentTimestamp != null) {
                        findClosestTimestampIndex(timestamps, currentTimestamp)
                    } else {
                        timestamps.size - 1 // Default to latest
                    }
                // Clamps the index to the list bounds. For example, with 10 timestamps an index of
                // 12 becomes 9 and -1 becomes 0, so timestamps[selectedTimeIndex] below cannot go
                // out of range.
                selectedTimeIndex =
                    selectedTimeIndex.coerceAtMost(timestamps.size - 1).coerceAtLeast(0)
                binding.timeSlider.max = timestamps.size - 1
                binding.timeSlider.progress = selectedTimeIndex
                binding.timeLabel.text = formatLocalTime(timestamps[selectedTimeIndex])
                val sharedPref = getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
                // Falls back to "carto-voyager" when nothing is saved, and also if getString
                // returns null.
                val savedLayerId =
                    sharedPref.getString("selected_basemap", "carto-voyager") ?: "carto-voyager"
                updateBasemap(savedLayerId) // Update basemap to match preference
                restoreDefaultRadar() // Rebuild the composite's frames
                Log.d(
                    "MainActivity",
                    "Switched to suomi_dbz_eureffin, selectedTimeIndex=$selectedTimeIndex, timestamp=${timestamps[selectedTimeIndex]}",
                )
            } else {
                Toast.makeText(this, "Ei dataa", Toast.LENGTH_SHORT).show()
            }
            // Runs whether or not timestamps were found, so the markers are redrawn even when the
            // composite has no data.
            addRadarMarkers()
        } else {
            // A radar without an entry in radarWmsNames stops here. The return still passes
            // through finally, so the loading indicator is hidden and the switching flag is reset.
            // The lightning reset at the end is skipped.
            val layerName =
                radarWmsNames[radarName] ?: run {
                    Log.e("MainActivity", "No WMS name for radar $radarName")
                    return
                }
            val computedLayerName = radarLayerName(layerName, radarName, type)
            Log.d(
                "MainActivity",
                "Computed layerName=$computedLayerName for radarName=$radarName, type=$type",
            )
            // Only these computed layer names clear the stale cache before their timestamps are
            // fetched.
            if (computedLayerName in
                listOf("kuopio_vrad", "vihti_vrad_4deg", "radar_kankaanpaa_vrad_3067", "nurmes_vrad", "radar_etop_fikau_dbzh")
            ) {
                CacheUtil.clearStaleCache()
                Log.d("MainActivity", "Cleared cache for $computedLayerName")
            }
            kuopioVradTimestampElevations = emptyMap() // Always clear, no elevations
            // The false argument differs from the composite call, which passes only the layer
            // name.
            timestamps = fetchWmsTimestamps(computedLayerName, false)
            if (timestamps.isEmpty()) {
                Log.e("MainActivity", "No valid timestamps for layerName=$computedLayerName")
                Toast
                    .makeText(
                        this,
                        "Ei dataa tutkalle: $radarName $type",
                        Toast.LENGTH_SHORT,
                    ).show()
            } else {
                // Preserve timestamp if possible
                selectedTimeIndex =
                    if (currentTimestamp != null) {
                        findClosestTimestampIndex(timestamps, currentTimestamp)
                    } else {
                        timestamps.size - 1 // Default to latest
                    }
                selectedTimeIndex =
                    selectedTimeIndex.coerceAtMost(timestamps.size - 1).coerceAtLeast(0)
                binding.timeSlider.max = timestamps.size - 1
                binding.timeSlider.progress = selectedTimeIndex
                binding.timeLabel.text = formatLocalTime(timestamps[selectedTimeIndex])
                Log.d(
                    "MainActivity",
                    "Set initial state: layerName=$computedLayerName, selectedTimeIndex=$selectedTimeIndex, timestamp=${timestamps[selectedTimeIndex]}",
                )
                // The current radar is recorded only after loadRadarLayer, so a repeated pick
                // counts as "the same radar" only once a load has been started.
                loadRadarLayer(radarName, type)
                currentRadarName = radarName
                currentRadarType = type
                // Wait for layers to be added
                var attempts = 0
                val maxAttempts = 5
                // Polls until the last entry of radarLayers exists in the map style. It tries at
                // most 5 times with 100 ms pauses, about 0.5 s in all. The loop exits at once if
                // radarLayers is empty or the style is null.
                while (attempts < maxAttempts &&
                    radarLayers.isNotEmpty() &&
                    mapLibreMap.style?.getLayer(radarLayers.last().id) == null
                ) {
                    Log.d(
                        "MainActivity",
                        "Waiting for radar layers to be added ($attempts/$maxAttempts)",
                    )
                    delay(100)
                    attempts++
                }
                // The check is repeated after the wait because the loop may have ended on the
                // attempt limit. Prefetching, frame display and markers happen only once the layer
                // is really in the style.
                if (radarLayers.isNotEmpty() &&
                    mapLibreMap.style?.getLayer(radarLayers.last().id) != null
                ) {
                    prefetchWmsTiles(radarName, type)
                    updateVisibleLayer(selectedTimeIndex) // Explicitly use preserved index
                    addRadarMarkers()

                    // Zoom in to VRAD radars when the map is zoomed out too far
                    if (radarName in
                        listOf("Vihti", "Kankaanpää", "Nurmes", "Kuopio") &&
                        type == "vrad"
                    ) {
                        val currentZoom = mapLibreMap.cameraPosition.zoom
                        if (currentZoom < VRAD_MIN_ZOOM) {
                            val coords = getRadarCoordinates(radarName)
                            if (coords != null) {
                                Toast
                                    .makeText(
                                        this,
                                        "Zoomataan $radarName VRAD tutkaan",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                // Centres on the radar at exactly VRAD_MIN_ZOOM with a 500 ms
                                // animation.
                                mapLibreMap.animateCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                        coords,
                                        VRAD_MIN_ZOOM,
                                    ),
                                    500,
                                )
                            }
                        }
                    }
                } else {
                    Log.e("MainActivity", "Failed to add radar layers for $computedLayerName")
                    Toast
                        .makeText(
                            this,
                            "Virhe tutkan latauksessa: $radarName $type",
                            Toast.LENGTH_SHORT,
                        ).show()
                }
            }
        }

        // Reset lightning layer to live data
        isShowingAllLightning = false
        // Runs after both branches, even when no timestamps were found. It clears the
        // all-lightning mode and its time range before refetching and redrawing lightning data.
        resetLightningLayerToLive()
        allLightningTimeRangeHours = null
        updateLightningData()
        updateLightningDisplay()
    } catch (e: Exception) {
        // Any exception from fetching or map calls ends up here. The user sees a short toast
        // instead of a crash, and any state already changed stays as it is.
        Log.e("MainActivity", "Error handling radar selection: ${e.message}", e)
        Toast.makeText(this, "Virhe tutkan vaihdossa", Toast.LENGTH_SHORT).show()
    } finally {
        // Reset in every exit path, so a failed or aborted switch does not leave the switching
        // flag set.
        isSwitchingRadar = false
        binding.loadingProgress.visibility = View.GONE // Hide indicator after loading
    }
}
