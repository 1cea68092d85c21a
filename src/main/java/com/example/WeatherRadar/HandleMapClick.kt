package com.example.WeatherRadar

import android.graphics.RectF
import org.maplibre.android.geometry.LatLng

/** The features of a layer drawn within 24 px of the point. */
internal fun MainActivity.featuresNear(point: LatLng, layerId: String) =
    mapLibreMap.projection.toScreenLocation(point).let { screen ->
        mapLibreMap.queryRenderedFeatures(RectF(screen.x - 24, screen.y - 24, screen.x + 24, screen.y + 24), layerId)
    }

/** A tap on the map: a radar marker opens its product menu, a strike its information. */
fun MainActivity.handleMapClick(point: LatLng): Boolean {
    featuresNear(point, "lightning-layer").firstOrNull()?.let {
        showLightningInfo(it)
        return true
    }
    featuresNear(point, "radar-marker-layer").firstOrNull()?.getStringProperty("name")?.let { radarName ->
        getRadarCoordinates(radarName)?.let { showRadarMenu(radarName, it) }
        return true
    }
    return false
}
