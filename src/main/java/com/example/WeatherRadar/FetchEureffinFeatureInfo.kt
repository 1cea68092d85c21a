/*
 * Extension on MainActivity that sends a WMS GetFeatureInfo request for the radar value at a
 * clicked map point and returns the parsed JSON. It reads the activity's timestamps at
 * selectedTimeIndex, so a time must be selected before calling. It reads map size and projection
 * on the main thread and runs the HTTP call on the IO dispatcher. A missing timestamp, network
 * error, XML error reply or bad JSON is logged and returned as an object with an empty features
 * array, not thrown.
 */
package com.example.WeatherRadar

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

// Fetch feature info from the Eureffin WMS layer suomi_dbz_eureffin at the clicked location.
            suspend fun MainActivity.fetchEureffinFeatureInfo(latLng: LatLng): JSONObject = withContext(Dispatchers.IO) {
                try {
                    val wmsUrl = "https://openwms.fmi.fi/geoserver/Radar/wms"
                    val layerName = "suomi_dbz_eureffin"
                    val bboxBuffer = 0.001 // Small buffer for bounding box (in degrees)
                    
                    // Get the current timestamp
                    val currentTimestamp = timestamps.getOrNull(selectedTimeIndex) ?: throw IOException("No timestamp available")
                    
                    // Box order is min lon, min lat, max lon, max lat, matching CRS:84; a click at
                    // lat 60.0, lon 25.0 gives roughly 24.999,59.999,25.001,60.001.
                    val bbox = "${latLng.longitude - bboxBuffer},${latLng.latitude - bboxBuffer},${latLng.longitude + bboxBuffer},${latLng.latitude + bboxBuffer}"
                    // Map view state has to be read on the main thread, hence the switches to
                    // Dispatchers.Main; width and height also become the request's pixel grid.
                    val (width, height) = withContext(Dispatchers.Main) { mapSize() }
                    val screenPoint = withContext(Dispatchers.Main) { mapLibreMap.projection.toScreenLocation(latLng) }
            
                    // Truncate coordinates to integers and clamp them to the map size
                    val x = screenPoint.x.toInt().coerceIn(0, width)
                    // x and y give the queried pixel inside that grid; a point off the left edge,
                    // say x = -5, becomes 0.
                    val y = screenPoint.y.toInt().coerceIn(0, height)
            
                    // Build the WMS request parameters
                    val params = mutableMapOf(
                        "request" to "GetFeatureInfo",
                        "service" to "WMS",
                        "srs" to "CRS:84",
                        "styles" to "",
                        "transparent" to "true",
                        "version" to "1.1.1",
                        "format" to "application/json",
                        "bbox" to bbox,
                        "height" to height.toString(),
                        "width" to width.toString(),
                        "layers" to layerName,
                        "query_layers" to layerName,
                        "info_format" to "application/json",
                        "time" to currentTimestamp,
                        "x" to x.toString(),
                        "y" to y.toString()
                    )
            
                    // Build the URL with properly encoded parameters
                    val url = "$wmsUrl?" + params.entries.joinToString("&") { 
                        "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" 
                    }
            
                    Log.d("MainActivity", "GetFeatureInfo URL: $url")
            
                    // Log click details
                    Log.d("MainActivity", "Click latLng: ${latLng.latitude}, ${latLng.longitude}, " +
                          "screenPoint: $x, $y, mapSize: ${width}x${height}, bbox: $bbox")
            
                    // Both timeouts are 15 seconds; an expired timeout surfaces as an IOException
                    // and goes to the general catch below.
                    val client = OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .build()
            
                    val request = Request.Builder()
                        .url(url)
                        .build()
            
                    // execute() blocks the calling thread, which is why the whole body runs under
                    // Dispatchers.IO.
                    val response = client.newCall(request).execute()
                    // use closes the body once it is read into a string; a null body becomes an
                    // IOException.
                    val responseBody = response.body?.use { body -> body.string() } ?: throw IOException("Empty response")
                    // WMS servers report errors as XML service exceptions even when JSON was asked
                    // for, so an XML prolog after trimming means failure.
                    if (responseBody.trim().startsWith("<?xml")) {
                        Log.e("MainActivity", "Received XML error response: $responseBody")
                        throw IOException("Server error: Invalid request parameters")
                    }
                    // Any other non-JSON text throws JSONException here, which the first catch
                    // handles.
                    val responseJson = JSONObject(responseBody)
                    Log.d("MainActivity", "GetFeatureInfo response: $responseJson")
                    // As the last expression of the try, this is the value withContext returns.
                    responseJson
                } catch (e: JSONException) {
                    Log.e("MainActivity", "Failed to parse Eureffin response: ${e.message}")
                    // Callers reading features find an empty array rather than a missing key.
                    JSONObject().apply { put("features", JSONArray()) }
                } catch (e: Exception) {
                    // Passing e keeps the stack trace in the log for IO, timeout and
                    // missing-timestamp failures.
                    Log.e("MainActivity", "Failed to fetch Eureffin info: ${e.message}", e)
                    JSONObject().apply { put("features", JSONArray()) }
                }
            }
