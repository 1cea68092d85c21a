package com.example.WeatherRadar

import java.time.Instant
import java.time.temporal.ChronoUnit

import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection

/**
 * Shows the cached strikes for the selected frame, creating the lightning source and layer on
 * first use.
 */
internal fun MainActivity.applyLightningUpdate(cacheKey: String, timestampInstant: Instant, timestamp: String) {
    synchronized(mapLock) {
        // Load cached data, or an empty collection when nothing is cached.
        val featureCollection = lightningCache[cacheKey] ?: FeatureCollection.fromFeatures(emptyList())

        // Calculate endTime according to whether this is the latest frame
        val endTime = if (selectedTimeIndex == timestamps.size - 1) {
            // The latest frame covers 15 minutes and earlier frames cover 5, e.g. a 12:00 frame
            // shows strikes up to 12:15 when latest, up to 12:05 otherwise.
            timestampInstant.plus(15, ChronoUnit.MINUTES)
        } else {
            timestampInstant.plus(5, ChronoUnit.MINUTES)
        }

        // Filter strikes for the selected time window
        val filteredCollection = filterStrikesByTimeWindow(featureCollection, timestampInstant, endTime)

        mapLibreMap.getStyle { style ->
            if (style == null) return@getStyle
            // Both are rebuilt if the style no longer holds the source, for example after the
            // style was replaced.
            if (lightningSource == null || style.getSource("lightning-source") == null) {
                lightningSource = GeoJsonSource("lightning-source")
                style.addSource(lightningSource!!)

                // Icon size grows with the absolute peak current, from 1.0 at 0 to 1.6 at ±100.
                // Values in between are interpolated, e.g. -20 gives 1.25, and values beyond ±100
                // stay at 1.6.
                val lightningLayer = SymbolLayer("lightning-layer", "lightning-source").withProperties(
                    *liveLightningProperties(),
                    PropertyFactory.visibility(if (isLightningEnabled) Property.VISIBLE else Property.NONE),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true)
                )

                // Ensure lightning is above the topmost WMS frame, wms-layer-0 (each later frame goes
                // below the earlier ones), else above the borders, on top of every overlay.
                val highestWmsLayerId = if (wmsLayers.isNotEmpty()) "wms-layer-0" else "borders-layer"
                try {
                    // addLayerAbove throws when the anchor layer is absent, and the fallback then
                    // puts lightning on top of all layers.
                    style.addLayerAbove(lightningLayer, highestWmsLayerId)
                } catch (_: Exception) {
                    style.addLayer(lightningLayer)
                }
            }

            // New data is set on every call, not only when the source is first created.
            lightningSource?.setGeoJson(filteredCollection)

            // Visibility is set again because a layer created by an earlier call keeps the flag
            // value it had then.
            val layer = style.getLayer("lightning-layer")
            layer?.setProperties(
                PropertyFactory.visibility(if (isLightningEnabled) Property.VISIBLE else Property.NONE)
            )
        }
    }
}
