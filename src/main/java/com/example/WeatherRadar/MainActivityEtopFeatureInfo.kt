/*
 * Queries a WMS server for ETOP feature info at a tapped map point and returns the parsed JSON. It
 * reads the map size and camera zoom on the main thread and picks a layer for the radar. It then
 * takes the ETOP timestamp closest to the frame shown and sends a GetFeatureInfo request over a
 * tiny box around the tap. Any failure returns an object with an empty features array. Only
 * failures other than JSON parsing also show a load error on the main thread.
 */
package com.example.WeatherRadar

import android.graphics.PointF
import android.util.Log

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

internal suspend fun MainActivity.fetchEtopFeatureInfoForEureffin(radarName: String, screenPoint: PointF, latLng: LatLng): JSONObject = withContext(Dispatchers.IO) {
    try {
        // View size and camera can only be read on the main thread; zoom is used for logging only.
        val mapSize = withContext(Dispatchers.Main) { measureMapSize() }
        val zoom = withContext(Dispatchers.Main) { mapLibreMap.cameraPosition.zoom }
        Log.d("EureffinEtop", "Fetching for $radarName at zoom $zoom, screenPoint: ${screenPoint.x},${screenPoint.y}")
        // A radar missing from radarWmsNames throws here, so the general handler shows the load
        // error.
        val wmsName = radarWmsNames[radarName] ?: throw IllegalArgumentException("Invalid radar name: $radarName")
        Log.d("EureffinEtopRadar", "Radar: $radarName, wmsName: $wmsName")
        // Two radars use fixed layer names; any other derives one from its WMS name, e.g. abc
        // gives abc_etop_20.
        val layer = when (radarName) {
            "Kankaanpää" -> "radar_kankaanpaa_etop-2_3067"
            "Kaunispää" -> "radar_etop_fikau_dbzh"
            else -> "${wmsName}_etop_20"
        }
        val allTimestamps = fetchWmsTimestamps(layer, false)
        if (allTimestamps.isEmpty()) throw IOException("No timestamps available for layer $layer")

        // The ETOP frame closest to the frame shown; the shown frame's index stays as it is.
        val shownTimestamp = timestamps.getOrNull(selectedTimeIndex)
        val etopIndex = if (shownTimestamp != null) {
            findClosestTimestampIndex(allTimestamps, shownTimestamp)
        } else {
            allTimestamps.size - 1 // Default to latest if none is selected
        }
        // Keeps the index within 0..size-1, e.g. with 5 timestamps an index of 7 becomes 4 and -1
        // becomes 0.
        val closestIndex = Math.min(etopIndex, allTimestamps.size - 1).coerceAtLeast(0)

        val selectedTimestamp = allTimestamps.getOrNull(closestIndex) ?: throw IOException("No timestamp available")
        val wmsUrl = "https://openwms.fmi.fi/geoserver/Radar/wms"
        // Small bounding box around the tapped location
        val buffer = 0.001
        // Puts longitude first, matching CRS:84. A tap at lat 60.0, lon 25.0 gives
        // 24.999,59.999,25.001,60.001.
        val bbox = listOf(latLng.longitude - buffer, latLng.latitude - buffer, latLng.longitude + buffer, latLng.latitude + buffer).joinToString(",")
        // Pixel coordinates are clamped to the measured view size, which is also sent as width and
        // height.
        val x = screenPoint.x.toInt().coerceIn(0, mapSize.first)
        val y = screenPoint.y.toInt().coerceIn(0, mapSize.second)

        val params = mutableMapOf(
            "request" to "GetFeatureInfo",
            "service" to "WMS",
            "srs" to "CRS:84",
            "styles" to "",
            "transparent" to "true",
            "version" to "1.1.1",
            "format" to "application/json",
            "bbox" to bbox,
            "height" to mapSize.second.toString(),
            "width" to mapSize.first.toString(),
            "layers" to layer,
            "query_layers" to layer,
            "info_format" to "application/json",
            "time" to selectedTimestamp,
            "x" to x.toString(),
            "y" to y.toString()
        )
        // Only this fixed layer gets an elevation parameter.
        if (layer == "radar_etop_fikau_dbzh") {
            params["elevation"] = "20"
        }
        // Only the values are URL-encoded, not the keys; the empty styles value gives styles=.
        val url = "$wmsUrl?" + params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
        val request = Request.Builder().url(url).build()
        // execute() blocks, which is why the whole function runs on Dispatchers.IO.
        val response = client.newCall(request).execute()
        val responseBody = response.body?.use { body -> body.string() } ?: throw IOException("Empty response")
        // The server answers bad parameters with an XML report instead of JSON; this throws before
        // parsing so the general handler shows the load error.
        if (responseBody.trim().startsWith("<?xml")) {
            Log.e("MainActivity", "Received XML error response for Etop: $responseBody")
            throw IOException("Server error: Invalid request parameters")
        }
        Log.d("EureffinEtopUrl", "URL: $url")
        val json = JSONObject(responseBody)
        Log.d("EureffinEtopResponse", "Response for $radarName at zoom $zoom: $json")
        return@withContext json
    } catch (e: JSONException) {
        Log.e("MainActivity", "Failed to parse Etop response for Eureffin: ${e.message}")
        return@withContext JSONObject().apply { put("features", JSONArray()) }
    } catch (e: Exception) {
        Log.e("MainActivity", "Failed to fetch Etop info for Eureffin: ${e.message}", e)
        withContext(Dispatchers.Main) { showEtopDataLoadError() }
        return@withContext JSONObject().apply { put("features", JSONArray()) }
    }
}
