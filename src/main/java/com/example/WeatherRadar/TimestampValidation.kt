/*
 * Checks whether the radar WMS server has an image for a layer at a given TIME value by requesting
 * a one-pixel map. It returns false for error replies, empty bodies and failed calls.
 */
package com.example.WeatherRadar

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

fun isTimestampValid(layer: String, timestamp: String): Boolean {
    // A new client is built on each call but shares CacheUtil.tileCache, so a repeated probe may
    // be served from cache.
    val client = OkHttpClient.Builder()
        .cache(CacheUtil.tileCache)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    val testUrl = "https://openwms.fmi.fi/geoserver/Radar/wms?" +
            "service=WMS&version=1.3.0&request=GetMap&layers=$layer&styles=&" +
            "format=image/png&transparent=true&width=1&height=1&crs=EPSG:3857&bbox=0,0,1,1&TIME=$timestamp"
    val request = Request.Builder().url(testUrl).build()
    // execute() blocks, so callers must stay off the main thread; a timeout or network error
    // yields false.
    return try {
        client.newCall(request).execute().use { response ->
            // The length of a chunked image is unknown (-1), and an error report is XML, so an
            // image with some bytes is what counts.
            val isValid = response.isSuccessful && response.body?.let { it.contentType()?.type == "image" && it.bytes().isNotEmpty() } == true
            Log.d("MainActivity", "Validation for $timestamp on $layer: isValid=$isValid, HTTP=${response.code}")
            isValid
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Timestamp validation failed for $timestamp on $layer: ${e.message}")
        false
    }
}
