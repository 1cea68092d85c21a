/*
 * Passes a tapped feature's data, position, layer name, screen point and both distances unchanged
 * to displayFeatureInfo.
 */
package com.example.WeatherRadar

import android.graphics.PointF
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

internal fun MainActivity.fetchHclassFeatureInfoDisplay(
    data: JSONObject?,
    latLng: LatLng,
    layerName: String,
    screenPoint: PointF,
    gpsDistance: Double?,
    customDistance: Double?
) {
    displayFeatureInfo(data, latLng, layerName, screenPoint, gpsDistance, customDistance)
}
