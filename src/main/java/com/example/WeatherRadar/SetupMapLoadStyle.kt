/*
 * Loads a style and rebuilds the app's overlays on top of it. A failure listener is added before
 * setStyle, and both the success and failure paths remove it. On failure, the shared IntRef counts
 * attempts across retries until the fallback map is shown. On success, the app forgets the old
 * overlay objects, marks the map ready and registers the strike images. A coroutine then loads
 * satellite, radar or composite frames, followed by the markers, the location marker and the
 * observations, which are added last and end up above the frames.
 */
package com.example.WeatherRadar

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * Loads the style, then the overlays of the current mode: the satellite layer, the single radar or
 * the national composite, the radar markers, the observations and the lightning. A style that fails
 * to load is retried after retryDelayMs, up to maxRetries times, and then the fallback map shows.
 */
suspend fun MainActivity.setupMapLoadStyle(
    map: MapLibreMap,
    styleJson: String,
    activity: MainActivity,
    retryCount: Ref.IntRef,
    maxRetries: Int,
    isRadarSelected: Boolean,
    isObservationsEnabled: Boolean,
    retryDelayMs: Long,
) {
    // Code that checks isMapInitialized waits until the new style has loaded.
    isMapInitialized = false
    val failure = object : MapView.OnDidFailLoadingMapListener {
        override fun onDidFailLoadingMap(errorMessage: String) {
            // The listener removes itself first, so each retry adds exactly one listener and
            // failures are not handled twice.
            binding.mapView.removeOnDidFailLoadingMapListener(this)
            Log.e("MainActivity", "Style load failed: $errorMessage")
            if (retryCount.element < maxRetries) {
                retryCount.element++
                lifecycleScope.launch {
                    retryStyleLoad(map, styleJson, retryCount, maxRetries, isRadarSelected, isObservationsEnabled, retryDelayMs)
                }
            } else {
                setupFallbackMap()
            }
        }
    }
    binding.mapView.addOnDidFailLoadingMapListener(failure)
    map.setStyle(Style.Builder().fromJson(styleJson)) { style ->
        binding.mapView.removeOnDidFailLoadingMapListener(failure)
        // A new style holds none of the old overlays.
        activity.clearOverlayLists()
        isMapInitialized = true
        setLightningIcons()
        lifecycleScope.launch {
            val satellite = selectedSatelliteLayer
            // Satellite mode takes precedence over a selected radar.
            if (satellite != null || isRadarSelected) {
                timestamps = if (satellite != null) fetchSatelliteTimestamps(satellite) else fetchWmsTimestamps(getCurrentLayerName())
                // This keeps the index inside the new list. With 12 frames, 15 becomes 11, and an
                // empty list gives coerceIn(0, 0), which is 0.
                selectedTimeIndex = selectedTimeIndex.coerceIn(0, (timestamps.size - 1).coerceAtLeast(0))
                if (satellite != null) addSatelliteLayer(satellite, timestamps, selectedTimeIndex) else loadRadarLayer(currentRadarName!!, currentRadarType!!)
                setupSlider()
                refreshLightningAfterStyle()
            } else {
                restoreDefaultRadar() // refreshes the lightning itself
            }
            // Markers are added after the frames so that their layer ends up above them.
            addRadarMarkers()
            updateLocationMarker()
            if (isObservationsEnabled) loadObservationLayer(style)
        }
    }
}

/** Forgets the overlays of a replaced style. */
internal fun MainActivity.clearOverlayLists() {
    listOf(wmsLayers, wmsSources, wmsSourceUrls, radarLayers, radarSources, satelliteLayers, satelliteSources, satelliteSourceUrls)
        .forEach { it.clear() }
    // The reference to the replaced style's lightning source is dropped.
    lightningSource = null
}
