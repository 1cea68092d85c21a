/*
 * On a map click, fetches feature info at the clicked point and picks the nearest radar. It
 * fetches that radar's ETOP data when a radar is found, then passes both to the shared
 * feature-info display.
 */
package com.example.WeatherRadar

import android.graphics.PointF
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

internal suspend fun MainActivity.handleMapClickFeatureInfo(
    point: LatLng?,
    zoomLevel: Double,
    screenPoint: PointF,
    gpsDistance: Double?,
    customDistance: Double?
) {
        // A null click point throws at this dereference.
        val eureffinJson = fetchEureffinFeatureInfo(point!!)

        // Use distance-based radar selection
        val closestRadar = findClosestRadar(point)
        Log.d("MapClick", "Closest radar: $closestRadar at zoom $zoomLevel")

        var etopObj: JSONObject? = null

        // Fetch ETOP data for the closest radar
        if (closestRadar != null) {
            etopObj = fetchEtopFeatureInfoForEureffin(closestRadar.first, screenPoint, point)
        }

        // Use empty JSONObject as fallback for etopObj
        val finalEtopObj = etopObj ?: JSONObject().apply {
            put("features", JSONArray())
        }

        displayFeatureInfo(
            eureffinJson, point,
            "suomi_dbz_eureffin", screenPoint, gpsDistance, customDistance,
            etopData = finalEtopObj, closestRadarName = closestRadar?.first
        )

}
