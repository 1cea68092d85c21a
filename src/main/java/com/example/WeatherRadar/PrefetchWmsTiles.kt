/*
 * Warms the shared OkHttp tile cache with one GetMap image per frame for the area now visible, in
 * a background coroutine. It computes the same layer name as loadRadarLayer, projects the visible
 * bounds to Web Mercator metres for the bbox, and then discards the responses.
 */
package com.example.WeatherRadar

import androidx.lifecycle.lifecycleScope
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the radar product's frames for the area in view into the tile cache, in the background,
 * so that the slider scrubs through them without waiting.
 */
fun MainActivity.prefetchWmsTiles(radarName: String, type: String) {
    val layerName = radarLayerName(radarWmsNames[radarName], radarName, type)
    val bounds = mapLibreMap.projection.visibleRegion.latLngBounds
    // These are the EPSG:3857 formulas, where 20037508.34 m is half the Mercator world width.
    // Longitude 180 maps to x = 20037508.34, and latitude 0 maps to y = ln(tan 45°) = 0.
    fun x(lon: Double) = lon * 20037508.34 / 180
    fun y(lat: Double) = ln(tan((90 + lat) * PI / 360)) * 20037508.34 / PI
    val bbox = "${x(bounds.southWest.longitude)},${y(bounds.southWest.latitude)},${x(bounds.northEast.longitude)},${y(bounds.northEast.latitude)}"
    // A copy is taken, so a later change to timestamps does not affect the loop already running.
    val frames = timestamps.toList()
    lifecycleScope.launch(Dispatchers.IO) {
        // Going through CacheUtil.tileCache is what makes these requests useful, because the
        // responses are stored there.
        val client = OkHttpClient.Builder().cache(CacheUtil.tileCache).build()
        frames.forEach { timestamp ->
            val url = "https://openwms.fmi.fi/geoserver/Radar/wms?service=WMS&version=1.3.0&request=GetMap&layers=$layerName" +
                "&styles=&format=image/png&transparent=true&width=256&height=256&crs=EPSG:3857&bbox=$bbox&TIME=$timestamp"
            // Each body is closed unread to release the connection. runCatching lets a failed
            // frame skip to the next one instead of ending the loop.
            runCatching { client.newCall(Request.Builder().url(url).build()).execute().close() }
        }
    }
}
