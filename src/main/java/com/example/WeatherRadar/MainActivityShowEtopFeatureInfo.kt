package com.example.WeatherRadar

import android.graphics.PointF

import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

/**
 * Displays ETOP-specific feature information.
 */
suspend fun MainActivity.showEtopFeatureInfo(
    data: JSONObject,
    latLng: LatLng,
    layerName: String,
    screenPoint: PointF,
    gpsDistance: Double?,
    customDistance: Double?
) = displayFeatureInfo(data, latLng, layerName, screenPoint, gpsDistance, customDistance)
