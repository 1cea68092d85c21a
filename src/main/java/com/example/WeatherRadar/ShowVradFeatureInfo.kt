/*
 * Forwards a feature-info result unchanged to the activity's general display routine.
 */
package com.example.WeatherRadar

import android.graphics.PointF
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

internal suspend fun MainActivity.showVradFeatureInfo(data: JSONObject, latLng: LatLng, layerName: String, screenPoint: PointF, gpsDistance: Double?, customDistance: Double?, radarDistance: Double?, elevation: Double) {
    // All eight arguments pass through in the same order, with no Vrad-specific handling.
    displayFeatureInfo(data, latLng, layerName, screenPoint, gpsDistance, customDistance, radarDistance, elevation)
}
