/*
 * Produces ascending ISO-8601 frame times for a satellite layer's animation. A cached list in
 * shared preferences is reused when it is fresh and current; otherwise the WMS capabilities
 * document is downloaded and pull-parsed for the layer's time dimension. Frames then step
 * backwards from that dimension's end, limited by a frame count and a two-hour window, and are
 * cached with their write time. HTTP, parse and network failures all yield an empty list.
 */
package com.example.WeatherRadar

import android.content.Context
import android.util.Log
import java.io.StringReader
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

internal suspend fun MainActivity.fetchSatelliteTimestamps(layer: String): List<String> = withContext(Dispatchers.IO) {
    val prefs = getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
    val now = Instant.now()
    val cacheKey = "cached_satellite_timestamps_$layer"
    val cacheTimeKey = "satellite_timestamp_cache_time_$layer"
    // Stored as a string set, so order is lost and every reader re-sorts by parsed instant.
    val cachedTimestamps = prefs.getStringSet(cacheKey, emptySet())?.toList() ?: emptyList()
    val cacheTime = prefs.getLong(cacheTimeKey, 0L)

    // The cache is used only while under three minutes old and only if its newest frame is within
    // ten minutes of now; frames older than two hours are dropped on return.
    if (cachedTimestamps.isNotEmpty() && System.currentTimeMillis() - cacheTime < 180_000) {
        val latest = cachedTimestamps.maxByOrNull { Instant.parse(it) }
        if (latest != null && Instant.parse(latest).isAfter(now.minus(10, ChronoUnit.MINUTES))) {
            Log.d("MainActivity", "Using cached satellite timestamps for $layer: count=${cachedTimestamps.size}")
            return@withContext cachedTimestamps.filterNot { Instant.parse(it).isBefore(now.minus(120, ChronoUnit.MINUTES)) }
                .sortedBy { Instant.parse(it) }
        }
    }

    // Reached with a non-empty cache only when it is too old or its newest frame lags, so it is
    // removed before refetching.
    if (cachedTimestamps.isNotEmpty()) {
        prefs.edit().remove(cacheKey).remove(cacheTimeKey).apply()
        Log.d("MainActivity", "Cleared stale satellite timestamp cache for $layer")
    }

    // Responses go through the shared tile cache.
    val client = OkHttpClient.Builder()
        .cache(CacheUtil.tileCache)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    val capabilitiesUrl = "https://view.eumetsat.int/geoserver/wms?service=WMS&version=1.3.0&request=GetCapabilities"
    val request = Request.Builder().url(capabilitiesUrl).build()

    try {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.e("MainActivity", "Satellite GetCapabilities failed: HTTP ${response.code}")
                return@withContext emptyList()
            }
            val xml = response.body?.string() ?: return@withContext emptyList()
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xml))

            var eventType = parser.eventType
            var timeRange: String? = null
            var layerName: String? = null
            var found = false

            // A Layer start tag resets the tracked name and time, the first Name after it is kept,
            // and a Dimension named time supplies the range.
            while (eventType != XmlPullParser.END_DOCUMENT && !found) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "Name" -> if (layerName == null) layerName = parser.nextText().trim()
                            "Dimension" -> if (parser.getAttributeValue(null, "name") == "time") timeRange = parser.nextText().trim()
                            "Layer" -> { layerName = null; timeRange = null }
                        }
                    }
                    // Parsing stops only when a Layer closes with the requested name and a time
                    // range both set.
                    XmlPullParser.END_TAG -> if (parser.name == "Layer" && layerName != null && timeRange != null && layerName == layer) found = true
                }
                eventType = parser.next()
            }

            if (!found || timeRange == null) {
                Log.e("MainActivity", "Satellite layer $layer not found or no timeRange")
                return@withContext emptyList()
            }

            // Expected as start/end/period; only the end is used, and the period is ignored in
            // favour of the fixed interval below.
            val parts = timeRange.split("/")
            if (parts.size != 3) {
                Log.e("MainActivity", "Invalid timeRange format for $layer: $timeRange")
                return@withContext emptyList()
            }

            val end = Instant.parse(parts[1])
            // Frame spacing and count depend on the currently selected satellite layer
            var interval = 10L
            var maxFrames = 12
            // With end 12:00 and now 12:05 the window starts at 10:05, so the default gives 12
            // frames from 12:00 back to 10:10, and this layer 8 frames from 12:00 back to 10:15.
            if (layer == "msg_fes:rgb_eview") {
                interval = 15L
                maxFrames = 8
            }
            val durationMinutes = 120L

            val timestamps = mutableListOf<String>()
            var currentInstant = end
            // The window is measured from the device clock, so an end time more than two hours old
            // gives no frames.
            val startInstant = now.minus(durationMinutes, ChronoUnit.MINUTES)

            while (currentInstant >= startInstant && timestamps.size < maxFrames) {
                timestamps.add(currentInstant.toString())
                currentInstant = currentInstant.minus(interval, ChronoUnit.MINUTES)
            }

            val sortedTimestamps = timestamps.sortedBy { Instant.parse(it) }
            Log.d("MainActivity", "Fetched satellite timestamps for $layer: count=${sortedTimestamps.size}, range=${durationMinutes} minutes")

            // Only non-empty results are cached, so the synthetic fallback below is never stored.
            if (sortedTimestamps.isNotEmpty()) {
                prefs.edit()
                    .putStringSet(cacheKey, sortedTimestamps.toSet())
                    .putLong(cacheTimeKey, System.currentTimeMillis())
                    .apply()
            }

            if (sortedTimestamps.isEmpty()) {
                Log.w("MainActivity", "No satellite timestamps fetched, generating synthetic timestamps")
                // Two frames, now and one interval earlier, keep the animation populated when no
                // frame fits the window.
                val syntheticTimestamps = (0 until 2).map { i ->
                    now.minus(i * interval, ChronoUnit.MINUTES).toString()
                }
                return@withContext syntheticTimestamps.sortedBy { Instant.parse(it) }
            }

            sortedTimestamps
        }
    } catch (e: Exception) {
        // Any exception, including malformed dates or XML, ends in an empty list.
        Log.e("MainActivity", "Failed to fetch satellite timestamps for $layer: ${e.message}", e)
        emptyList()
    }
}
