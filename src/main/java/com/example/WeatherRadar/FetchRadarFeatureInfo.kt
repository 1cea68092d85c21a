package com.example.WeatherRadar

import android.graphics.PointF
import org.maplibre.android.geometry.LatLng

// Combined feature info for custom radars
internal suspend fun MainActivity.fetchRadarFeatureInfo(
    point: LatLng?,
    screenPoint: PointF,
    gpsDistance: Double?,
    customDistance: Double?
) = when (currentRadarType) {
        "hclass" -> fetchHclassFeatureInfo(point!!, screenPoint, gpsDistance, customDistance)
        "etop" -> fetchEtopFeatureInfo(point!!, screenPoint, gpsDistance, customDistance)
        "vrad" -> fetchVradFeatureInfo(point, screenPoint, gpsDistance, customDistance)
        else -> { /* Unknown radar type */ }
    }
