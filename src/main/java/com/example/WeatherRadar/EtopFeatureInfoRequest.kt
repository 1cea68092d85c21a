/*
 * Fetches echo-top radar data for a tapped map point and hands the parsed JSON to the UI. It reads
 * the current radar's layer and the selected timestamp from activity state, asks the WMS server
 * for GetFeatureInfo over a tiny CRS:84 box around the point, and then switches to the main
 * dispatcher to show either the result or an error message.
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
import org.json.JSONException
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

suspend fun MainActivity.fetchEtopFeatureInfoRequest(
    latLng: LatLng,
    screenPoint: PointF,
    mapSize: Pair<Int, Int>,
    gpsDistance: Double?,
    customDistance: Double?
) {
    try {
        // Returns with no UI feedback when the current radar has no WMS name. The same happens
        // below when the selected time index is out of range.
        val radarName = radarWmsNames[currentRadarName] ?: return
        Log.d("SingleRadarName", "$radarName")
        // Two radars use fixed layer names. Every other radar derives its layer from its WMS name,
        // so a name "abc" gives "abc_etop_20".
        val style = if (currentRadarName == "Kankaanpää") {
            "radar_kankaanpaa_etop-2_3067"
        } else if (currentRadarName == "Kaunispää") {
            "radar_etop_fikau_dbzh"
        } else {
            "${radarName}_etop_20"
        }
        val time = timestamps.getOrNull(selectedTimeIndex) ?: return

        val baseUrl = "https://openwms.fmi.fi/geoserver/Radar/wms"
        // Half-width of the query box, in degrees. A point at latitude 60.0 gives south 59.999 and
        // north 60.001.
        val padding = 0.001

        val west = latLng.longitude - padding
        val east = latLng.longitude + padding
        val south = latLng.latitude - padding
        val north = latLng.latitude + padding

        // CRS:84 order: lon,lat
        val fixedBbox = "$west,$south,$east,$north"

        // Pixel coordinates are clamped into the map. For example, x = -3 becomes 0, and x = 1200
        // on a 1080-wide map becomes 1080.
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
            "bbox" to fixedBbox,
            "height" to "${mapSize.second}",
            "width" to "${mapSize.first}",
            "layers" to style,
            "query_layers" to style,
            "info_format" to "application/json",
            "time" to time,
            "x" to "$x",
            "y" to "$y"
        )

        // Only this layer gets an explicit elevation parameter.
        if (style == "radar_etop_fikau_dbzh") {
            params["elevation"] = "20"
        }

        // Only the values are URL-encoded; the keys are used as written.
        val url = baseUrl + "?" + params.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder().url(url).build()
        // Blocks the calling thread. Only the UI calls below are moved to the main dispatcher.
        val response = client.newCall(request).execute()
        val body = response.body ?: throw IOException("Empty response")
        val responseText = body.use { it.string() }

        // Check if response is XML (error)
        if (responseText.trim().startsWith("<?xml")) {
            Log.e("MainActivity", "Received XML error response: $responseText")
            return
        }
        Log.d("url:", url)
        val json = JSONObject(responseText)
        withContext(Dispatchers.Main) {
            showEtopFeatureInfo(
                json,
                latLng,
                style,
                screenPoint,
                gpsDistance,
                customDistance
            )
        }
    } catch (e: JSONException) {
        // JSONException is caught before the generic handler, so malformed JSON shows the server
        // error rather than the load error.
        Log.e("MainActivity", "Failed to parse response as JSON: ${e.message}")
        withContext(Dispatchers.Main) {
            showEtopServerError()
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Failed to fetch Etop info: ${e.message}", e)
        withContext(Dispatchers.Main) {
            showEtopDataLoadError()
        }
    }
}
