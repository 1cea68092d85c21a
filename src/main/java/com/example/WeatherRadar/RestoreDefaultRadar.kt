/*
 * Rebuilds the radar overlay. After map initialization it fetches the available frame times for a
 * WMS radar layer. Inside the style callback it removes the previous per-frame raster sources and
 * layers and adds one source and layer pair per timestamp, with only the selected frame drawn.
 * Adding is tried up to three times with a 500 ms pause between tries. Each failure path falls
 * back to setupFallbackMap, shows a toast and disables the slider. On success it resets the radar
 * selection and syncs the slider to selectedTimeIndex. Every return hides the loading indicator
 * again.
 */
package com.example.WeatherRadar

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

suspend fun MainActivity.restoreDefaultRadar() {
    binding.loadingProgress.visibility = View.VISIBLE
    if (!waitForMapInitialization()) {
        Log.e("MainActivity", "Map not initialized, falling back to setupFallbackMap")
        setupFallbackMap()
        Toast.makeText(this, "Kartta ei latautunut", Toast.LENGTH_SHORT).show()
        binding.loadingProgress.visibility = View.GONE
        return
    }

    timestamps = fetchWmsTimestamps("suomi_dbz_eureffin")
    if (timestamps.isEmpty()) {
        Log.e("MainActivity", "No timestamps for suomi_dbz_eureffin, falling back to setupFallbackMap")
        setupFallbackMap()
        Toast.makeText(this, "Ei tutkatietoja saatavilla", Toast.LENGTH_SHORT).show()
        binding.timeSlider.isEnabled = false
        binding.timeSlider.max = 0
        binding.timeLabel.text = "No Data"
        binding.loadingProgress.visibility = View.GONE
        return
    }

    // Clamps a stored index that may exceed the new frame count, so later reads of
    // timestamps[selectedTimeIndex] stay in bounds. For example, index 12 with 10 timestamps
    // becomes 9.
    selectedTimeIndex = selectedTimeIndex.coerceAtMost(timestamps.size - 1)
    var layersAdded = false
    var retryCount = 0
    val maxRetries = 3

    // Each pass clears and rebuilds every frame, so a retry starts from an empty list instead of
    // stacking onto a partial build.
    while (!layersAdded && retryCount < maxRetries) {
        mapLibreMap.getStyle { style ->
            if (style == null) {
                Log.e("MainActivity", "Style not loaded in restoreDefaultRadar, retry $retryCount/$maxRetries")
                return@getStyle
            }

            // Clear existing WMS resources
            wmsLayers.forEachIndexed { index, _ ->
                val layerId = "wms-layer-$index"
                // The layer is removed before its source because the source is still referenced by
                // that layer. Removal uses the same indexed ids that were used when adding.
                style.getLayer(layerId)?.let { style.removeLayer(it) }
                style.getSource("wms-source-$index")?.let { style.removeSource(it) }
            }
            wmsLayers.clear()
            wmsSources.clear()
            wmsSourceUrls.clear()
            Log.d("MainActivity", "Cleared existing WMS layers and sources")

            // Add new WMS sources and layers
            timestamps.forEachIndexed { index, timestamp ->
                val sourceId = "wms-source-$index"
                if (style.getSource(sourceId) == null) {
                    // The map library fills {bbox-epsg-3857} per tile, and TIME selects the radar
                    // frame. Tiles are requested at 256 px in Web Mercator, matching the source
                    // tile size below.
                    val wmsUrl = "https://openwms.fmi.fi/geoserver/Radar/wms?" +
                            "service=WMS&version=1.3.0&request=GetMap" +
                            "&layers=suomi_dbz_eureffin" +
                            "&styles=" +
                            "&format=image/png" +
                            "&transparent=true" +
                            "&width=256&height=256" +
                            "&crs=EPSG:3857" +
                            "&bbox={bbox-epsg-3857}" +
                            "&TIME=$timestamp"
                    val wmsSource = RasterSource(
                        sourceId,
                        TileSet("wms-tiles-$index", wmsUrl),
                        256
                    )
                    // Every frame stays visible in the style, but only the layer at
                    // selectedTimeIndex gets wmsOpacity. The others sit at opacity 0.
                    val wmsLayer = RasterLayer("wms-layer-$index", sourceId).apply {
                        setProperties(
                            PropertyFactory.rasterOpacity(if (index == selectedTimeIndex) wmsOpacity else 0f),
                            PropertyFactory.rasterFadeDuration(10f),
                            PropertyFactory.visibility(Property.VISIBLE)
                        )
                    }

                    try {
                        style.addSource(wmsSource)
                        // Radar is stacked directly above the parcel layer when it exists,
                        // otherwise above basemap-layer.
                        val aboveLayerId = if (style.getLayer("kiinteistojaotus-layer") != null) {
                            "kiinteistojaotus-layer"
                        } else {
                            Log.w("MainActivity", "kiinteistojaotus-layer missing, using basemap-layer")
                            "basemap-layer" // Fallback to basemap
                        }
                        style.addLayerAbove(wmsLayer, aboveLayerId)
                        // The three lists are appended only after both adds succeed, so a frame
                        // that throws is not recorded.
                        wmsSources.add(wmsSource)
                        wmsLayers.add(wmsLayer)
                        wmsSourceUrls.add(wmsUrl)
                        Log.d("MainActivity", "Added WMS source=$sourceId, layer=wms-layer-$index, opacity=${if (index == selectedTimeIndex) wmsOpacity else 0f}, above=$aboveLayerId")
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Failed to add WMS source/layer $sourceId: ${e.message}", e)
                    }
                } else {
                    Log.d("MainActivity", "Source $sourceId already exists, skipping")
                }
            }

            // Verify and update layer visibility/opacity
            wmsLayers.forEachIndexed { index, layer ->
                val retrievedLayer = style.getLayer("wms-layer-$index")
                if (retrievedLayer == null) {
                    Log.e("MainActivity", "WMS layer wms-layer-$index not found in style")
                } else {
                    // Reapplies opacity to the layer looked up from the style, so the selected
                    // frame is correct even for layers that already existed.
                    retrievedLayer.setProperties(
                        PropertyFactory.rasterOpacity(if (index == selectedTimeIndex) wmsOpacity else 0f),
                        PropertyFactory.visibility(Property.VISIBLE)
                    )
                    Log.d("MainActivity", "Set wms-layer-$index visibility to visible, opacity=${if (index == selectedTimeIndex) wmsOpacity else 0f}")
                }
            }
            // Success requires at least one recorded layer, and each recorded layer must still be
            // found in the style under its index id.
            layersAdded = wmsLayers.isNotEmpty() && wmsLayers.all { style.getLayer("wms-layer-${wmsLayers.indexOf(it)}") != null }
            Log.d("MainActivity", "WMS layers added: ${wmsLayers.size}, valid=$layersAdded")
        }

        if (!layersAdded) {
            retryCount++
            Log.w("MainActivity", "Layer addition failed, retrying ($retryCount/$maxRetries)")
            // delay suspends rather than blocking the main thread between attempts.
            delay(500) // Wait before retry
        }
    }

    if (!layersAdded) {
        Log.e("MainActivity", "Failed to add WMS layers after $maxRetries retries, falling back to setupFallbackMap")
        setupFallbackMap()
        Toast.makeText(this, "Tutkatietojen lataus epäonnistui", Toast.LENGTH_SHORT).show()
        binding.timeSlider.isEnabled = false
        binding.timeSlider.max = 0
        binding.timeLabel.text = "No Data"
        binding.loadingProgress.visibility = View.GONE
        return
    }

// Ensure borders layer is on top
    ensureBordersLayerOnTop()

    // Lightning refresh runs in its own main-thread coroutine, so this function continues without
    // waiting for it.
    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
        refreshLightningAfterRestore()

    }
    currentPopup?.dismiss()
    mapLibreMap.triggerRepaint()
    binding.mapView.invalidate()
    Log.d("MainActivity", "Triggered map repaint for WMS layers")

// Reset radar-related state
    currentRadarName = null
    currentRadarType = null
    binding.radarToggle.isEnabled = true
    binding.radarToggle.alpha = 1f
    // The preference update below also writes the clamped index, so the stored value matches the
    // slider set afterwards.
    updateRadarMarkerVisibility()

// Clear radar selection from SharedPreferences
    getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).edit()
        .remove("selectedSatelliteLayer")
        .remove("currentRadarName")
        .remove("currentRadarType")
        .putInt("selectedTimeIndex", selectedTimeIndex)
        .apply()
    Log.d("MainActivity", "Restored default radar with ${timestamps.size} timestamps")

// Update slider
    binding.timeSlider.max = timestamps.size - 1
    binding.timeSlider.progress = selectedTimeIndex
    binding.timeSlider.isEnabled = true
    binding.timeLabel.text = formatLocalTime(timestamps[selectedTimeIndex])
    // setupSlider is called only after max, progress and enabled have been set.
    setupSlider()
    Log.d("MainActivity", "Slider setup complete: max=${timestamps.size - 1}, progress=$selectedTimeIndex, timestamp=${timestamps[selectedTimeIndex]}")

    binding.loadingProgress.visibility = View.GONE
}
