/*
 * Switches the map to a chosen satellite layer as a suspend extension on MainActivity, sharing the
 * activity's layer lists, timestamp list, selected index and preferences. Inside the map style
 * callback it removes every WMS and radar layer with its source, then refreshes the observation
 * overlay in a main-thread coroutine. It then refreshes any previously chosen satellite layer,
 * fetches timestamps for the new one and shows it at its newest frame. If lightning is enabled, it
 * refetches lightning data ending at that frame. Finally it turns radar controls off and saves the
 * choice.
 */
package com.example.WeatherRadar

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory

internal suspend fun MainActivity.selectSatelliteLayer(layer: String) {
    mapLibreMap.getStyle { style ->
        if (style != null) {
            (0 until wmsLayers.size).forEach { index ->
                style.getLayer("wms-layer-$index")?.let { style.removeLayer(it) }
                style.getSource("wms-source-$index")
                    ?.let { style.removeSource(it) }
            }
            radarLayers.forEach { layer ->
                style.getLayer(layer.id)?.let { style.removeLayer(it) }
                // A radar source id is its layer id with "radar-layer" swapped for "radar-source",
                // so "radar-layer-2" removes "radar-source-2".
                style.getSource(layer.id.replace("radar-layer", "radar-source"))
                    ?.let { style.removeSource(it) }
            }
            wmsLayers.clear()
            wmsSources.clear()
            wmsSourceUrls.clear()
            radarLayers.clear()
            CoroutineScope(Dispatchers.Main).launch {
                val observations =
                    if (selectedObservationLayer != null && selectedDataType != "off") {
                        lastFetchTimeObs = null
                        fetchFmiObservations(radarTimeRangeHours)
                    } else {
                        style.getLayer("observation-icon-layer")
                            ?.setProperties(PropertyFactory.visibility(Property.NONE))
                        Log.d("MainActivity", "Observation layer hidden (selectedObservationLayer is null)")
                        // Leaving here skips the index search and the layer update, so a hidden
                        // overlay is not redrawn.
                        return@launch
                    }
                // Latest observation timestamp with any station reading within 15 minutes of it
                val closestIndex =
                    timestampsObservations.indices.reversed().find { obsIndex ->
                        val timestamp =
                            timestampMillis[timestampsObservations[obsIndex]]
                                ?: return@find false
                        // Picks the newest observation timestamp with any station reading no more
                        // than 900000 ms (15 minutes) away. With timestamps 12:00, 12:10 and 12:20
                        // and a newest reading at 12:05, 12:20 is exactly 15 minutes off and is
                        // chosen because the test is inclusive. If no timestamp qualifies, the
                        // last index is used.
                        stationObservations.values.any { observations ->
                            observations.any { obs ->
                                val obsTimeMillis =
                                    timestampMillis[obs.time] ?: return@any false
                                abs(obsTimeMillis - timestamp) <= 15 * 60 * 1000
                            }
                        }
                    } ?: timestampsObservations.indices.last
                updateObservationLayer(
                    style,
                    observations,
                    selectedDataType,
                    closestIndex
                )
                Log.d(
                    "MainActivity",
                    "Updated observation layer for timestamp=${timestamps.getOrNull(selectedTimeIndex)}"
                )
            }
        }
    }
    selectedSatelliteLayer?.let { currentLayer ->
        timestamps = fetchSatelliteTimestamps(currentLayer)
        // A refreshed layer with frames starts at its newest frame and keeps the radar toggle
        // greyed out. One with none is dropped from memory and preferences, and the default radar
        // comes back.
        if (timestamps.isNotEmpty()) {
            selectedTimeIndex = timestamps.size - 1
            binding.radarToggle.isEnabled = false
            binding.radarToggle.alpha = 0.5f
            binding.radarToggle.isChecked = false
            Log.d(
                "MainActivity",
                "Refreshed satellite layer: $selectedSatelliteLayer, timestamps: ${timestamps.size}"
            )
        } else {
            Log.e("MainActivity", "No timestamps for satellite layer $selectedSatelliteLayer")
            Toast.makeText(this, "Ei satelliittidataa", Toast.LENGTH_SHORT).show()
            selectedSatelliteLayer = null
            getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).edit()
                .remove("selectedSatelliteLayer").apply()
            restoreDefaultRadar()
        }
    }
    val newTimestamps = fetchSatelliteTimestamps(layer)
    Log.d("LightningDebug", "Prefetched lightning data for $newTimestamps")

    // An empty list returns before any state changes, so the previous selection stays shown.
    if (newTimestamps.isEmpty()) {
        Log.e("MainActivity", "No timestamps available for $layer")
        Toast.makeText(this, "Ei satelliittidataa saatavilla", Toast.LENGTH_SHORT).show()
        return
    }
    timestamps = newTimestamps
    selectedSatelliteLayer = layer
    satLayer = layer
    currentRadarName = null
    currentRadarType = null
    // The index is set only after timestamps holds the new list, so it always points at that
    // list's newest frame.
    selectedTimeIndex = timestamps.size - 1
    addSatelliteLayer(layer, newTimestamps, selectedTimeIndex)

    // Refresh lightning data if enabled
    if (isLightningEnabled) {
        // Clear lightning cache for new layer
        synchronized(mapLock) {
            lightningCache.clear()
            Log.d("MainActivity", "Cleared lightning cache for refresh")
        }
        // Use the latest satellite timestamp as windowEndTime
        val latestTimestamp = newTimestamps.maxByOrNull { Instant.parse(it) }
        if (latestTimestamp == null) {
            Log.w("MainActivity", "No valid timestamp for lightning fetch")
            Toast.makeText(this, "Ei aikaleimaa salamadataan", Toast.LENGTH_SHORT).show()
        } else {
            val newWindowEndTime = Instant.parse(latestTimestamp)
            val geoJson = fetchLightningData(newWindowEndTime)
            // The key is the parsed Instant's ISO-8601 string, its normalized form, not the raw
            // timestamp text.
            val cacheKey = newWindowEndTime.toString()
            synchronized(mapLock) {
                lightningCache[cacheKey] = geoJson
                Log.d(
                    "MainActivity",
                    "Cached new lightning data for $cacheKey: ${geoJson.features()?.size ?: 0} features"
                )
            }
            // These four lines return lightning to live mode with no all-lightning time range,
            // then redraw it from the cache just filled.
            isShowingAllLightning = false
            resetLightningLayerToLive()
            allLightningTimeRangeHours = null
            updateLightningData()
            updateLightningDisplay()

        }
    }

    setupSlider()
    binding.radarToggle.isEnabled = false
    binding.radarToggle.alpha = 0.5f
    binding.radarToggle.isChecked = false
    isRadarsEnabled = false
    updateRadarMarkerVisibility()
    // Removing the radar keys in the same edit as the new layer matches the nulled radar fields
    // above, so the saved radar choice and satellite choice never both remain.
    getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).edit()
        .putString("selectedSatelliteLayer", layer)
        .remove("currentRadarName")
        .remove("currentRadarType")
        .putInt("selectedTimeIndex", selectedTimeIndex)
        .apply()
    Log.d("MainActivity", "Satellite layer $layer added with ${newTimestamps.size} timestamps")
    binding.loadingProgress.visibility = View.GONE
}
