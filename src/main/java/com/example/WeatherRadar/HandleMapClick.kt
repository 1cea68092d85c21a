/*
 * Routes a map tap to the first matching handler, in a fixed order. Moving the custom location
 * wins over everything. After that come the custom location marker, a lightning strike and a radar
 * marker. Only then is a value lookup launched in lifecycleScope, for the composite or for the
 * single radar.
 */
package com.example.WeatherRadar

import android.graphics.RectF
import androidx.lifecycle.lifecycleScope
import com.example.WeatherRadar.LightningUpdateWorker.calculateDistance
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng

/** The features of a layer drawn within 24 px of the point. */
internal fun MainActivity.featuresNear(point: LatLng, layerId: String) =
    mapLibreMap.projection.toScreenLocation(point).let { screen ->
        mapLibreMap.queryRenderedFeatures(RectF(screen.x - 24, screen.y - 24, screen.x + 24, screen.y + 24), layerId)
    }

/**
 * A tap on the map: after the custom location's "Siirrä" it moves there; otherwise the custom location
 * or a radar marker opens its menu, a strike its information, and anywhere else the value under the
 * point of the composite or of the single radar shown.
 */
fun MainActivity.handleMapClick(point: LatLng): Boolean {
    // The move mode lasts for one tap only, and is cleared before the location is placed.
    if (isMovingCustomLocation) {
        isMovingCustomLocation = false
        placeCustomLocation(point)
        return true
    }
    // Each query covers a 48 × 48 px square centred on the tap, so small icons are easy to hit.
    if (featuresNear(point, "location-layer").any { it.getStringProperty("icon") == "ic_customloc" }) {
        showCustomLocationPopup()
        return true
    }
    featuresNear(point, "lightning-layer").firstOrNull()?.let {
        showLightningInfo(it)
        return true
    }
    // The tap is consumed even when the marker's radar has no coordinates and no menu opens.
    featuresNear(point, "radar-marker-layer").firstOrNull()?.getStringProperty("name")?.let { radarName ->
        getRadarCoordinates(radarName)?.let { showRadarMenu(radarName, it) }
        return true
    }
    // Satellite views have no value lookup, so the tap is reported as not handled.
    if (selectedSatelliteLayer != null) return false
    val screenPoint = mapLibreMap.projection.toScreenLocation(point)
    // Distances are computed only for locations that are turned on. They are captured now, so the
    // coroutine uses the positions as they were at the time of the tap.
    val gpsDistance = lastLocation?.takeIf { isGpsEnabled }?.let { calculateDistance(it.latitude, it.longitude, point.latitude, point.longitude) }
    val customDistance = customLocationMarker?.takeIf { isUseCustomLocation }
        ?.let { calculateDistance(it.latitude, it.longitude, point.latitude, point.longitude) }
    lifecycleScope.launch {
        if (currentRadarName == null) {
            // The composite lookup also receives the current zoom, which the single-radar lookup
            // does not use.
            handleMapClickFeatureInfo(point, mapLibreMap.cameraPosition.zoom, screenPoint, gpsDistance, customDistance)
        } else {
            fetchRadarFeatureInfo(point, screenPoint, gpsDistance, customDistance)
        }
    }
    return true
}
