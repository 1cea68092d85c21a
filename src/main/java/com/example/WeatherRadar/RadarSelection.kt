/*
 * Switches the map back to the radar composite after another selection, such as satellite imagery.
 * It first clears every satellite and radar layer and source from the style, along with their
 * tracking lists and the current selection. It then fetches the available frame times and builds
 * one hidden raster layer per time, showing only the last. Finally it resets the controls and
 * saved preferences, and refreshes lightning data when lightning is enabled.
 */
package com.example.WeatherRadar

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import java.time.Instant
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

/**
 * Suspends while the frame times and lightning data are fetched. It must run on the main thread
 * because it touches views and shows toasts.
 */
suspend fun MainActivity.selectRadar() {
    // The style callback runs once the style is loaded. Removal happens before the new frames are
    // added, so no radar source ids from the earlier selection remain.
    mapLibreMap.getStyle { style ->
        satelliteLayers.forEach { style.getLayer(it.id)?.let { layer -> style.removeLayer(layer) } }
        satelliteSources.forEach { style.getSource(it.id)?.let { source -> style.removeSource(source) } }
        radarLayers.forEach { style.getLayer(it.id)?.let { layer -> style.removeLayer(layer); Log.d("MainActivity", "Removed radar layer: ${it.id}") } }
        radarSources.forEach { style.getSource(it.id)?.let { source -> style.removeSource(source); Log.d("MainActivity", "Removed radar source: ${it.id}") } }
        satelliteLayers.clear()
        satelliteSources.clear()
        satelliteSourceUrls.clear()
        radarSources.clear()
        radarLayers.clear()
        selectedSatelliteLayer = null
        currentRadarName = null
        currentRadarType = null
        addRadarMarkers() // Re-add markers after source cleanup
        Log.d("MainActivity", "Cleared satellite layers")
    }

    // The same layer name drives both the time query and every tile URL, so the frames always
    // match the times that were fetched.
    val radarLayer = "suomi_dbz_eureffin"
    val timestampsList = fetchWmsTimestamps(radarLayer)
    // On an empty result the old layers are already gone, so the map shows no radar, and the
    // timestamps and index stay as they were.
    if (timestampsList.isEmpty()) {
        Log.e("MainActivity", "No timestamps available for radar")
        Toast.makeText(this, "Ei tutkatietoja saatavilla", Toast.LENGTH_SHORT).show()
        return
    }
    timestamps = timestampsList
    // Starts the slider on the last fetched frame. With 12 timestamps the index is 11.
    selectedTimeIndex = timestampsList.size - 1

    mapLibreMap.getStyle { style ->
        // The composite's earlier frames go, so that each index gets the time fetched above.
        removeCompositeFrames(style)
        // Ids come from the list index. If a source with that id still exists, the frame is
        // skipped and nothing is added to the wms lists for it.
        timestampsList.forEachIndexed { index, timestamp ->
            val sourceId = "wms-source-$index"
            if (style.getSource(sourceId) == null) {
                // MapLibre fills in the bbox placeholder for each tile. The 256 px width and
                // height match the source's tile size.
                val tileUrl = "https://openwms.fmi.fi/geoserver/Radar/wms?service=WMS&version=1.3.0&request=GetMap&layers=$radarLayer&styles=&format=image/png&transparent=true&width=256&height=256&crs=EPSG:3857&bbox={bbox-epsg-3857}&TIME=$timestamp"
                val tileSet = TileSet("wms-tiles-$index", tileUrl)
                val rasterSource = RasterSource(sourceId, tileSet, 256)
                val rasterLayer = RasterLayer("wms-layer-$index", sourceId).apply {
                    setProperties(
                        PropertyFactory.rasterOpacity(if (index == timestampsList.size - 1) wmsOpacity else 0.0f),
                        PropertyFactory.rasterFadeDuration(10f)
                    )
                }
                style.addSource(rasterSource)
                style.addLayerAbove(rasterLayer, "kiinteistojaotus-layer")
                // The source, layer and URL are appended together, so each list holds the same
                // frame at the same position.
                wmsSources.add(rasterSource)
                wmsLayers.add(rasterLayer)
                wmsSourceUrls.add(tileUrl)
                Log.d("MainActivity", "Added radar source=$sourceId, layer=wms-layer-$index")
            }
        }
        ensureBordersLayerOnTop()
    }

    currentRadarName = null
    currentRadarType = null
    setupSlider()

    binding.radarToggle.isEnabled = true
    binding.radarToggle.alpha = 1f
    binding.timeRangeSlider.isEnabled = true
    binding.legendImageView.setImageResource(R.drawable.dbzlegend)
    binding.legendImageView.visibility = View.VISIBLE
    // Restores the toggle to the state it had before the radar was left.
    if (radarWasEnabled) {
        binding.radarToggle.isChecked = true
    } else {
        binding.radarToggle.isChecked = false
    }
    updateRadarMarkerVisibility()

    // Dropping the satellite and radar keys means a later restore falls back to this radar view at
    // the saved index.
    val editor = getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).edit()
    editor.remove("selectedSatelliteLayer")
        .remove("currentRadarName")
        .remove("currentRadarType")
        .putInt("selectedTimeIndex", selectedTimeIndex)
        .apply()

    // Ensure lightning data is fresh if enabled
    if (isLightningEnabled) {
        synchronized(mapLock) {
            lightningCache.clear()
            Log.d("MainActivity", "Cleared lightning cache for refresh")
        }
        // Picks the latest time by parsed instant, not by list position. Instant.parse throws on a
        // malformed timestamp.
        val latestRadarTimestamp = timestampsList.maxByOrNull { Instant.parse(it) } ?: run {
            Log.w("MainActivity", "No valid timestamp for lightning fetch")
            Toast.makeText(this, "Ei aikaleimaa salamadataan", Toast.LENGTH_SHORT).show()
            null
        }
        if (latestRadarTimestamp != null) {
            val windowEndTime = Instant.parse(latestRadarTimestamp)
            val lightningData = fetchLightningData(windowEndTime)
            // The cache key is the normalized ISO-8601 form of the instant, so a stored timestamp
            // with a zero fraction drops it from the key.
            val timestamp = windowEndTime.toString()
            synchronized(mapLock) {
                lightningCache[timestamp] = lightningData
                Log.d("MainActivity", "Cached new lightning data for $timestamp: ${lightningData.features()?.size ?: 0} features")
            }
            // Returns lightning to live mode and clears any all-lightning time range.
            isShowingAllLightning = false
            resetLightningLayerToLive()
            allLightningTimeRangeHours = null
        }
    }

    // These run even when lightning is disabled.
    updateLightningData()
    updateLightningDisplay()

    binding.loadingProgress.visibility = View.GONE
    Log.d("MainActivity", "Restored radar layer $radarLayer with ${timestampsList.size} timestamps")
}
