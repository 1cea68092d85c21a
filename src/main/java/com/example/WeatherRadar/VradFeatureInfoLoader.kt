/*
 * Resolves the radar layer and timestamp from the activity's current selection and asks the map
 * server for the value at a tapped point. It then works out the distance from the radar to that
 * point and the elevation used for it, and passes everything to the activity on the main thread.
 * The HTTP call blocks, so invoke must run on a background dispatcher. Parse failures and all
 * other failures lead to different error displays.
 */
package com.example.WeatherRadar

import android.graphics.PointF
import com.example.WeatherRadar.LightningUpdateWorker.calculateDistance
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

// Loads VRAD feature info for a map point by querying the GeoServer WMS endpoint.
// Builds the request URL, fetches the JSON, parses it, and updates the UI.

class VradFeatureInfoLoader(
    private val activity: MainActivity,
    private val latLng: LatLng,
    private val screenPoint: PointF,
    private val mapSize: Pair<Int, Int>,
    private val gpsDistance: Double?,
    private val customDistance: Double?
) {

    suspend operator fun invoke() {
        try {
            // With no WMS name for the current radar, it returns silently and shows nothing.
            val baseName = activity.radarWmsNames[activity.currentRadarName] ?: return
            // Four radars use fixed layer names; any other radar appends "_vrad" to its base name,
            // so a base "foo" gives "foo_vrad".
            val vradName = when (activity.currentRadarName) {
                "Kaunispää" -> "radar_ppi_fikau_vrad"
                "Kankaanpää" -> "radar_kankaanpaa_vrad_3067"
                "Vihti" -> "vihti_vrad_4deg"
                "Nurmes" -> "nurmes_vrad"
                else -> "${baseName}_vrad"
            }

            // If the selected index is out of range, it returns silently.
            val currentTimestamp = activity.timestamps.getOrNull(activity.selectedTimeIndex) ?: return

            val wmsUrl = "https://openwms.fmi.fi/geoserver/Radar/wms"
            val delta = 0.001
            // The box spans ±0.001 degrees in lon,lat order for CRS:84; lon 25.0, lat 60.0 gives
            // "24.999,59.999,25.001,60.001".
            val bbox = "${latLng.longitude - delta},${latLng.latitude - delta},${latLng.longitude + delta},${latLng.latitude + delta}"

            // Clamps to the inclusive range 0..width, so x = -3 becomes 0.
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
                "layers" to vradName,
                "query_layers" to vradName,
                "info_format" to "application/json",
                "time" to currentTimestamp,
                "x" to x.toString(),
                "y" to y.toString()
            )

            // Only values are URL-encoded, so "CRS:84" is sent as "CRS%3A84" and the empty style
            // as "styles=".
            val url = "$wmsUrl?${params.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }}"
            Log.d("MainActivity", "Fetching VRAD feature info: $url")

            // Each call builds a new client; a timeout throws an exception that ends in the
            // generic toast handler.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder().url(url).build()
            // The HTTP status isn't checked, so any body goes on to the XML and JSON checks.
            val response: Response = client.newCall(request).execute()
            // use closes the body; a missing body throws IOException, which leads to the toast.
            val responseBody = response.body?.use { it.string() } ?: throw IOException("Empty response")

            // The server reports errors as XML; these are only logged, with no UI feedback.
            if (responseBody.trim().startsWith("<?xml")) {
                Log.e("MainActivity", "Received XML error response: $responseBody")
                return
            }

            val featureData = JSONObject(responseBody)
            val radarCoordinates = activity.getRadarCoordinates(activity.currentRadarName!!)
            // Stays null when the radar's coordinates are unknown.
            val radarDistance = radarCoordinates?.let {
                calculateDistance(it.latitude, it.longitude, latLng.latitude, latLng.longitude)
            }

            // For Kuopio the elevation is looked up per timestamp, falling back to 0.4 if it is
            // missing or unparsable; other radars always use 0.4.
            val kuopioElevation = if (activity.currentRadarName == "Kuopio") {
                activity.kuopioVradTimestampElevations[currentTimestamp]?.toDoubleOrNull() ?: 0.4
            } else {
                0.4
            }

            withContext(Dispatchers.Main) {
                activity.showVradFeatureInfo(
                    featureData,
                    latLng,
                    vradName,
                    screenPoint,
                    gpsDistance,
                    customDistance,
                    radarDistance,
                    kuopioElevation
                )
            }
        } catch (e: JSONException) {
            // JSONException must be caught before Exception, which would otherwise absorb it; a
            // non-JSON body shows the server-error view.
            Log.e("MainActivity", "Failed to parse response as JSON: ${e.message}")
            withContext(Dispatchers.Main) {
                activity.showVradServerError()
            }
        } catch (e: Exception) {
            // Network failures, timeouts and empty bodies are logged with a stack trace and shown
            // as the toast on the main thread.
            Log.e("MainActivity", "Failed to fetch VRAD info: ${e.message}", e)
            withContext(Dispatchers.Main) {
                DataErrorToast(activity)()
            }
        }
    }
}
