package com.example.WeatherRadar

import android.graphics.PointF
import android.util.Log
import android.widget.Toast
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

/**
 * Performs a GeoServer GetFeatureInfo request to retrieve Hclass
 * feature information for a clicked radar location and displays the result.
 *
 * The function builds a WMS `GetFeatureInfo` query using the currently
 * selected radar layer, a small bounding box around the tapped point, and
 * the screen pixel coordinates of the tap event.
 *
 * The request result is parsed as JSON and passed to
 * [fetchHclassFeatureInfoDisplay] on the main thread.
 *
 * @param activity MainActivity instance containing radar state, map state, and UI context
 * @param latLng Geographic coordinates of the clicked location
 * @param screenPoint Corresponding map view pixel position
 * @param mapSize Actual rendered map view size (width, height)
 * @param gpsDistance Distance from the current GPS location
 * @param customDistance Distance from the user-defined reference point
 */
suspend fun fetchHclassFeatureInfoRequest(
    activity: MainActivity,
    latLng: LatLng,
    screenPoint: PointF,
    mapSize: Pair<Int, Int>,
    gpsDistance: Double?,
    customDistance: Double?
) {
    // JSONException is a subclass of Exception, so this catch must stay before the generic one.
    // Otherwise parse failures would show the download-error toast instead.
    try {
        // Resolve the WMS layer name for the currently selected radar.
        val baseLayerName = activity.radarWmsNames[activity.currentRadarName] ?: return

        // Some radar sites use custom GeoServer layer identifiers.
        // Otherwise, the Hclass layer follows the standard naming convention.
        val layerName = if (activity.currentRadarName == "Kankaanpää") {
            "radar_kankaanpaa_hclass_3067"
        } else if (activity.currentRadarName == "Kaunispää") {
            "radar_ppi_fikau_hclass"
        } else {
            "${baseLayerName}_hclass"
        }

        // Like an unmapped radar, a time index out of range ends the request silently, without a
        // toast.
        val timeParam = activity.timestamps.getOrNull(activity.selectedTimeIndex) ?: return
        val baseUrl = "https://openwms.fmi.fi/geoserver/Radar/wms"

        // A small geographic buffer around the clicked point is used as the
        // WMS BoundingBox for the GetFeatureInfo request.
        val offset = 0.001

        // CRS:84 puts longitude first, so the order is minLon,minLat,maxLon,maxLat. For example,
        // lon 24.9 and lat 60.2 give "24.899,60.199,24.901,60.201".
        val bbox = listOf(
            latLng.longitude - offset,
            latLng.latitude - offset,
            latLng.longitude + offset,
            latLng.latitude + offset
        ).joinToString(",")

        // Convert the tap coordinates into WMS image pixel coordinates.
        // These are required by the GetFeatureInfo protocol parameters X and Y.
        val x = screenPoint.x.toInt().coerceIn(0, mapSize.first)
        // Values are clamped to 0..width and 0..height inclusive. If the map has not been
        // measured, both sizes are 0, so x and y become 0.
        val y = screenPoint.y.toInt().coerceIn(0, mapSize.second)

        // Standard WMS GetFeatureInfo request parameters.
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
            "layers" to layerName,
            "query_layers" to layerName,
            "info_format" to "application/json",
            "time" to timeParam,
            "x" to x.toString(),
            "y" to y.toString()
        )

        // Encode parameters as a query string.
        val query = params.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }

        // URLEncoder uses form encoding, so spaces become "+" and ':' in the timestamp becomes
        // "%3A". The empty style is still sent as "styles=".
        val url = "$baseUrl?$query"

        Log.d("MainActivity", "Hclass GetFeatureInfo URL: $url")
        Log.d(
            "MainActivity",
            "Click latLng: ${latLng.latitude}, ${latLng.longitude}, " +
                "screenPoint: $x, $y, mapSize: ${mapSize.first}x${mapSize.second}, bbox: $bbox"
        )

        // Execute the network request.
        // The JSON response is parsed immediately after receiving it.
        val json = run {
            // execute() blocks the calling thread, and the request itself is not moved to another
            // dispatcher. Callers must therefore run this from a background context.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            val body = response.body?.use { it.string() } ?: throw IOException("Empty response")

            // GeoServer sometimes returns XML errors despite requesting JSON.
            if (body.trim().startsWith("<?xml")) {
                // This path returns without a toast, so only the log records the failure.
                Log.e("MainActivity", "Received XML error response: $body")
                return@run null
            }

            // A body that is not JSON throws JSONException here, which leads to the server-error
            // toast.
            JSONObject(body)
        } ?: return

        Log.d("MainActivity", "Hclass GetFeatureInfo response: $json")

        // Show the Hclass feature information on the main thread.
        withContext(Dispatchers.Main) {
            activity.fetchHclassFeatureInfoDisplay(
                json,
                latLng,
                layerName,
                screenPoint,
                gpsDistance,
                customDistance
            )
        }
    } catch (e: JSONException) {
        Log.e("MainActivity", "Failed to parse Hclass response: ${e.message}")

        withContext(Dispatchers.Main) {
            // Toasts must be shown on the main thread, which is why the context switches back.
            Toast.makeText(activity, "Virhe palvelimelta (FMI)", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Failed to fetch Hclass info: ${e.message}", e)

        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "Virhe datan latauksessa", Toast.LENGTH_LONG).show()
        }
    }
}
