/*
 * Rebuilds the map's weather data on a refresh. It removes the satellite, WMS and radar layers and
 * sources from the current MapLibre style and empties the activity's matching lists, then reloads
 * the chosen satellite layer, the chosen single radar, or the default radar. Each branch leaves
 * the shared timestamps list and selectedTimeIndex, and the time slider is then rebuilt from them.
 * If lightning is enabled, the cache is cleared under mapLock and refilled for the newest
 * timestamp before the display returns to live strikes, and the observation layer is then reloaded
 * or hidden.
 */
package com.example.WeatherRadar

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.maplibre.android.style.layers.PropertyFactory

/**
 * Suspends on the fetch calls but sets view properties directly, so it has to run where view
 * access is allowed.
 */
internal suspend fun MainActivity.refreshMenuData() {
    binding.loadingProgress.visibility = View.VISIBLE
    try {
        // Clear old layers and sources
        mapLibreMap.getStyle { style ->
            if (style != null) {
                // Layer and source ids are rebuilt from each list's index, so only layers whose
                // ids follow that positional pattern are found and removed.
                satelliteLayers.forEachIndexed { index, _ ->
                    style.getLayer("satellite-layer-$index")?.let { style.removeLayer(it) }
                    style.getSource("satellite-source-$index")?.let { style.removeSource(it) }
                }
                wmsLayers.forEachIndexed { index, _ ->
                    style.getLayer("wms-layer-$index")?.let { style.removeLayer(it) }
                    style.getSource("wms-source-$index")?.let { style.removeSource(it) }
                }
                radarLayers.forEach { layer ->
                    style.getLayer(layer.id)?.let { style.removeLayer(it) }
                    // The source id is derived from the layer id, e.g. "radar-layer-x" becomes
                    // "radar-source-x".
                    style.getSource(layer.id.replace("radar-layer", "radar-source"))?.let { style.removeSource(it) }
                }
                // The lists are emptied only inside the non-null style branch, so with no style
                // they keep their entries.
                satelliteLayers.clear()
                satelliteSources.clear()
                satelliteSourceUrls.clear()
                wmsLayers.clear()
                wmsSources.clear()
                wmsSourceUrls.clear()
                radarLayers.clear()
                Log.d("MainActivity", "Cleared all layers and sources for refresh")
            }
        }

        if (selectedSatelliteLayer != null) {
            timestamps = fetchSatelliteTimestamps(selectedSatelliteLayer!!)
            // selectedSatelliteLayer is non-null at this point, so this line disables
            // timeRangeSlider.
            binding.timeRangeSlider.isEnabled = selectedSatelliteLayer == null
            if (timestamps.isNotEmpty()) {
                // Starts at the newest frame: with 12 timestamps the index is 11.
                selectedTimeIndex = timestamps.size - 1
                addSatelliteLayer(selectedSatelliteLayer!!, timestamps, selectedTimeIndex)
                // Radar is switched off and its toggle greyed out while a satellite layer is
                // shown.
                binding.radarToggle.isEnabled = false
                binding.radarToggle.alpha = 0.5f
                binding.radarToggle.isChecked = false
                isRadarsEnabled = false
                updateRadarMarkerVisibility()
                Log.d("MainActivity", "Refreshed satellite layer: $selectedSatelliteLayer, timestamps: ${timestamps.size}")
            } else {
                Log.e("MainActivity", "No timestamps for satellite layer $selectedSatelliteLayer")
                Toast.makeText(this, "Ei satelliittidataa", Toast.LENGTH_SHORT).show()
                // Clearing both the field and the saved preference makes later refreshes skip the
                // satellite branch.
                selectedSatelliteLayer = null
                getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
                    .edit()
                    .remove("selectedSatelliteLayer")
                    .apply()
                restoreDefaultRadar()
            }
        } else if (currentRadarName != null && currentRadarType != null) {
            // A radar missing from radarWmsNames falls back to this default name.
            val wmsName = radarWmsNames[currentRadarName] ?: "suomi_dbz_eureffin"
            // Some name and type pairs map to fixed layer names. Otherwise the name is composed,
            // e.g. wmsName "abc" with type "etop" gives "abc_etop_20", and with "vrad" gives
            // "abc_vrad".
            val wmsLayer = when {
                currentRadarName == "Kaunispää" && currentRadarType == "etop" -> "radar_etop_fikau_dbzh"
                currentRadarName == "Nurmes" && currentRadarType == "vrad" -> "nurmes_vrad"
                currentRadarName == "Vihti" && currentRadarType == "vrad" -> "vihti_vrad_4deg"
                currentRadarName == "Kankaanpää" && currentRadarType == "etop" -> "radar_kankaanpaa_etop-2_3067"
                currentRadarName == "Kankaanpää" && currentRadarType == "vrad" -> "radar_kankaanpaa_vrad_3067"
                currentRadarName == "Kankaanpää" && currentRadarType == "hclass" -> "radar_kankaanpaa_hclass_3067"
                else -> "${wmsName}_${currentRadarType}${if (currentRadarType == "etop") "_20" else ""}"
            }
            timestamps = fetchWmsTimestamps(wmsLayer)
            if (timestamps.isNotEmpty()) {
                selectedTimeIndex = timestamps.size - 1
                // The fetched timestamps are used only to choose the index, because loadRadarLayer
                // receives the name and type, not wmsLayer.
                loadRadarLayer(currentRadarName!!, currentRadarType!!)
                binding.radarToggle.isEnabled = true
                binding.radarToggle.alpha = 1.0f
                updateRadarMarkerVisibility()
                Log.d("MainActivity", "Refreshed single radar: $currentRadarName $currentRadarType, timestamps: ${timestamps.size}")
            } else {
                Log.e("MainActivity", "No timestamps for radar $currentRadarName $currentRadarType")
                Toast.makeText(this, "Ei tutkatietoja", Toast.LENGTH_SHORT).show()
                currentRadarName = null
                currentRadarType = null
                getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
                    .edit()
                    .remove("currentRadarName")
                    .remove("currentRadarType")
                    .apply()
                restoreDefaultRadar()
            }
        } else {
            // Neither a satellite layer nor a complete radar selection exists.
            restoreDefaultRadar()
        }

        // The slider reflects whatever timestamps holds after the branches above, including the
        // fallback paths.
        if (timestamps.isEmpty()) {
            Log.e("MainActivity", "No timestamps available, disabling slider")
            binding.timeSlider.isEnabled = false
            binding.timeSlider.max = 0
            binding.timeSlider.progress = 0
            binding.timeLabel.text = "No Data"
        } else {
            // The slider range is 0 to the last index, so each step is one timestamp.
            binding.timeSlider.max = timestamps.size - 1
            binding.timeSlider.progress = selectedTimeIndex
            binding.timeSlider.isEnabled = true
            binding.timeLabel.text = formatLocalTime(timestamps.get(selectedTimeIndex))
            // Runs after max and progress are set, so the listener starts from the refreshed
            // range.
            setupSlider()
            Log.d("MainActivity", "Slider refreshed with timestamps: ${timestamps.size}, selectedTimeIndex: $selectedTimeIndex")
        }

        // Synchronize lightning cache and fetch data
        if (isLightningEnabled) {
            // Clear lightning cache
            synchronized(mapLock) {
                lightningCache.clear()
                Log.d("MainActivity", "Cleared lightning cache for refresh")
            }
            // The newest entry is chosen by parsed Instant rather than by list position. A string
            // that fails to parse throws and ends in the catch below.
            val latestTimestamp = timestamps.maxByOrNull { Instant.parse(it) } ?: run {
                Log.w("MainActivity", "No valid timestamp for lightning fetch")
                Toast.makeText(this, "Ei aikaleimaa salamadataan", Toast.LENGTH_SHORT).show()
                null
            }
            latestTimestamp?.let {
                val endTime = Instant.parse(it)
                val newData = fetchLightningData(endTime)
                // The key is the parsed Instant's ISO-8601 text, which can differ in form from the
                // fetched string.
                val cacheKey = endTime.toString()
                synchronized(mapLock) {
                    lightningCache[cacheKey] = newData
                    Log.d("MainActivity", "Cached new lightning data for $cacheKey: ${newData.features()?.size ?: 0} features")
                }
                // Reset to live strikes
                isShowingAllLightning = false
                resetLightningLayerToLive()
                allLightningTimeRangeHours = null
                updateLightningData()
                updateLightningDisplay()
            }
        }

        // Reload observation layer if active
        mapLibreMap.getStyle { style ->
            if (selectedObservationLayer != null && selectedDataType != "off") {
                // The launched coroutine is not awaited, so the refresh can finish and hide the
                // spinner before observations load.
                CoroutineScope(Dispatchers.Main).launch {
                    loadObservationLayer(style)
                }
            } else {
                // The layer is hidden rather than removed, so it can be shown again later.
                style.getLayer("observation-icon-layer")?.setProperties(PropertyFactory.visibility("none"))
                Log.d("MainActivity", "Observation layer hidden (selectedObservationLayer is null)")
            }
        }
    } catch (e: Exception) {
        // Any failure in the steps above is logged and reported with a short toast.
        Log.e("MainActivity", "Refresh failed: ${e.message}", e)
        Toast.makeText(this, "Päivitys epäonnistui", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on every path, so the spinner and refresh-button animation always stop.
        binding.loadingProgress.visibility = View.GONE
        binding.refreshButton.clearAnimation()
    }
}
