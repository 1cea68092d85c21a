/*
 * Builds the list of radar frame times for one WMS layer, as a suspend extension on MainActivity
 * that moves the blocking work onto the IO dispatcher. The worker first tries a short-lived
 * SharedPreferences cache; failing that, it downloads the server's GetCapabilities XML, finds the
 * layer's time dimension and steps back from its newest instant across the selected range.
 * Results, or three synthetic instants when none survive, are written back to the cache. For the
 * layer "kuopio_vrad" every path also rebuilds kuopioVradTimestampElevations from the returned
 * instants.
 */
package com.example.WeatherRadar

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns ISO-8601 instants for one layer, or an empty list when there is no network or on any
 * failure. Every path returns them oldest first.
 */
suspend fun MainActivity.fetchWmsTimestamps(layer: String, validateTimestamps: Boolean = false): List<String> =
    withContext(Dispatchers.IO) { readWmsTimestamps(layer, validateTimestamps) }

/** The blocking part of fetchWmsTimestamps, run off the main thread. */
private fun MainActivity.readWmsTimestamps(layer: String, validateTimestamps: Boolean): List<String> {
    // Start of the call, used only for the duration written to the debug logs.
    val startTime = System.currentTimeMillis()
    // With no active network the call returns at once without reading the cache.
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork
    if (network == null) {
        Log.e("MainActivity", "No network available for fetching timestamps for $layer")
        return emptyList()
    }

    return try {
        val prefs = getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
        val currentTime = Instant.now()
        // Keyed by range too, so a longer range is fetched rather than cut from a shorter one.
        val timestampCacheKey = "cached_timestamps_${layer}_$radarTimeRangeHours"
        val timestampCacheTimeKey = "timestamp_cache_time_${layer}_$radarTimeRangeHours"
        // The cache is stored as a string set, so its order is lost and every read has to sort
        // again.
        val cachedTimestamps = prefs.getStringSet(timestampCacheKey, emptySet())?.toList() ?: emptyList()
        val cacheTime = prefs.getLong(timestampCacheTimeKey, 0L)
        // Cached entries count only if they were written less than 3 minutes ago.
        val cacheValid = cachedTimestamps.isNotEmpty() && System.currentTimeMillis() - cacheTime < 3 * 60 * 1000

        if (cacheValid && cachedTimestamps.isNotEmpty()) {
            val latestTimestamp = cachedTimestamps.maxByOrNull { Instant.parse(it) }
            // The cache is also rejected when its newest frame is older than five minutes, even if
            // the entry itself is fresh.
            if (latestTimestamp != null && Instant.parse(latestTimestamp).isAfter(currentTime.minus(5, ChronoUnit.MINUTES))) {
                // With validation on, a single cached instant that fails isTimestampValid discards
                // the whole cache.
                val valid = !validateTimestamps || cachedTimestamps.all { isTimestampValid(layer, it) }
                if (valid) {
                    // Range in minutes for each hour setting: 2 gives 120, 4 gives 245, 8 gives
                    // 485, and any other value gives 60.
                    val timeRangeMinutes = when (radarTimeRangeHours) {
                        2 -> 120
                        4 -> 245
                        8 -> 485
                        else -> 60
                    }
                    Log.d("MainActivity", "Using cached timestamps for $layer: count=${cachedTimestamps.size}")
                    val cutoffTime = currentTime.minus(timeRangeMinutes.toLong(), ChronoUnit.MINUTES)
                    // Keeps instants at or after the cutoff, so frames cached for a longer window
                    // are trimmed to the current range.
                    val filteredTimestamps = cachedTimestamps.filter { Instant.parse(it).isAfter(cutoffTime) || Instant.parse(it) == cutoffTime }
                    if (layer == "kuopio_vrad") {
                        kuopioVradTimestampElevations = filteredTimestamps.associateWith { getElevationForKuopioVrad(it) }
                    }
                    return filteredTimestamps.sortedBy { Instant.parse(it) }.also {
                        Log.d("MainActivity", "fetchWmsTimestamps took ${System.currentTimeMillis() - startTime} ms, timestamps: $it")
                    }
                }
            }
        }

        // Reached when the cache is missing, expired, stale or invalid; old entries are dropped
        // along with lastKnownFeatures before a network fetch.
        if (cachedTimestamps.isNotEmpty()) {
            prefs.edit().remove(timestampCacheKey).remove(timestampCacheTimeKey).apply()
            lastKnownFeatures.clear()
            Log.d("MainActivity", "Cleared stale timestamp cache for $layer")
        }

        // A new client is built on each call, but it shares CacheUtil.tileCache, and connect and
        // read each time out after 10 seconds.
        val client = OkHttpClient.Builder()
            .cache(CacheUtil.tileCache)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        val capabilitiesUrl = "https://openwms.fmi.fi/geoserver/wms?request=GetCapabilities"
        val request = Request.Builder().url(capabilitiesUrl).build()

        // use closes the response on every early return inside the block as well.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.e("MainActivity", "GetCapabilities failed for $layer: HTTP ${response.code}")
                return emptyList()
            }
            val body = response.body?.string()
            if (body == null) {
                Log.e("MainActivity", "Empty response body for $layer")
                return emptyList()
            }
            // Bodies shorter than 100 characters are treated as unusable.
            if (body.length < 100) {
                Log.e("MainActivity", "Invalid response body for $layer: length=${body.length}")
                return emptyList()
            }

            val parserFactory = XmlPullParserFactory.newInstance()
            val parser = parserFactory.newPullParser()
            parser.setInput(StringReader(body))
            var eventType = parser.eventType
            var currentLayerName: String? = null
            var timeRange: String? = null
            var found = false
            // Layer names are compared with prefix and suffix variants stripped
            val normalizedTargetId = layer.replace("Radar:", "").replace("_3067", "").replace("-2", "").replace("_20", "")

            // Each Layer start tag resets the name and time range, so only the first Name after it
            // is kept. The loop ends at the first matching Layer end tag, leaving that layer's
            // time range in timeRange.
            while (eventType != XmlPullParser.END_DOCUMENT && !found) {
                when (eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "Name" -> if (currentLayerName == null) currentLayerName = parser.nextText().trim()
                        "Dimension" -> if (parser.getAttributeValue(null, "name") == "time") {
                            // nextText moves the parser to the Dimension end tag, and parser.next
                            // then continues past it.
                            timeRange = parser.nextText().trim()
                        }
                        "Layer" -> {
                            currentLayerName = null
                            timeRange = null
                        }
                    }
                    XmlPullParser.END_TAG -> if (parser.name == "Layer" && currentLayerName != null && timeRange != null) {
                        val normalizedLayerName = currentLayerName.replace("Radar:", "").replace("_3067", "").replace("-2", "").replace("_20", "")
                        if (normalizedLayerName == normalizedTargetId) {
                            found = true
                        }
                    }
                }
                eventType = parser.next()
            }

            if (!found || timeRange == null) {
                Log.e("MainActivity", "Layer $layer not found or no timeRange")
                return emptyList()
            }

            // Expects the three-part interval form start/end/period.
            val parts = timeRange.split("/")
            if (parts.size != 3) {
                Log.e("MainActivity", "Invalid timeRange format for $layer: $timeRange")
                return emptyList()
            }
            // "PT5M" yields 5; a period such as "PT1H" leaves "1H", which fails to parse and falls
            // back to 5 minutes.
            val stepMinutes = parts[2].removePrefix("PT").removeSuffix("M").toLongOrNull() ?: 5L
            // The interval end is taken as the newest frame; a malformed instant throws and ends
            // in the catch below.
            var latestTimestamp = Instant.parse(parts[1])
            val timeRangeMinutes = when (radarTimeRangeHours) {
                2 -> 120
                4 -> 245
                8 -> 485
                else -> 60
            }
            val timestamps = mutableListOf<String>()
            val cutoffTime = currentTime.minus(timeRangeMinutes.toLong(), ChronoUnit.MINUTES)
            // For example, 120 / 5 gives 24 frames, with a cap of 100. A period of "PT0M" divides
            // by zero, and the catch then returns an empty list.
            val expectedFrames = (timeRangeMinutes / stepMinutes).toInt().coerceAtMost(100)
            var currentTimestamp = latestTimestamp

            // Walks backward, newest first. With the newest frame at 12:00, a step of 5, a range
            // of 60 and now at 12:02, the cutoff is 11:02, giving 12:00 down to 11:05, which is 12
            // frames.
            while (currentTimestamp >= cutoffTime && timestamps.size < expectedFrames) {
                timestamps.add(currentTimestamp.toString())
                currentTimestamp = currentTimestamp.minus(stepMinutes, ChronoUnit.MINUTES)
            }

            // kuopio_vrad frames skip isTimestampValid and get an elevation recorded for each one.
            val validTimestamps = if (layer == "kuopio_vrad") {
                kuopioVradTimestampElevations = timestamps.associateWith { timestamp ->
                    val elevation = getElevationForKuopioVrad(timestamp)
                    Log.d("MainActivity", "Assigned elevation $elevation for timestamp $timestamp")
                    elevation
                }
                timestamps
            } else if (validateTimestamps) {
                timestamps.filter { timestamp ->
                    isTimestampValid(layer, timestamp)
                }
            } else {
                timestamps
            }

            // The list was built newest first, so reversing it gives oldest first without parsing
            // again.
            val sortedTimestamps = if (layer == "kuopio_vrad") {
                validTimestamps.reversed()
            } else {
                validTimestamps.sortedBy { Instant.parse(it) }
            }

            Log.d("MainActivity", "Fetched timestamps for $layer: count=${sortedTimestamps.size}, range=$timeRangeMinutes minutes, reversed=${layer == "kuopio_vrad"}")

            if (sortedTimestamps.isNotEmpty()) {
                with(prefs.edit()) {
                    // Only the set and the write time are stored; the cached path above re-sorts
                    // and re-filters on read.
                    putStringSet(timestampCacheKey, sortedTimestamps.toSet())
                    putLong(timestampCacheTimeKey, System.currentTimeMillis())
                    apply()
                }
                Log.d("MainActivity", "fetchWmsTimestamps took ${System.currentTimeMillis() - startTime} ms, timestamps: $sortedTimestamps")
                sortedTimestamps
            } else {
                // Synthetic frames are current time, then minus one step and two steps, such as
                // now, now−5 and now−10 with a 5-minute step.
                Log.w("MainActivity", "No timestamps fetched, generating synthetic timestamps")
                val syntheticTimestamps = mutableListOf<String>()
                for (i in 0 until 3) {
                    syntheticTimestamps.add(currentTime.minus(i * stepMinutes, ChronoUnit.MINUTES).toString())
                }
                if (layer == "kuopio_vrad") {
                    kuopioVradTimestampElevations = syntheticTimestamps.associateWith { timestamp ->
                        val elevation = getElevationForKuopioVrad(timestamp)
                        Log.d("MainActivity", "Assigned synthetic elevation $elevation for timestamp $timestamp")
                        elevation
                    }
                }
                val sortedSynthetic = syntheticTimestamps.sortedBy { Instant.parse(it) }
                // Because the newest synthetic instant is the current time, the cache path reuses
                // these frames for the next 3 minutes.
                with(prefs.edit()) {
                    putStringSet(timestampCacheKey, sortedSynthetic.toSet())
                    putLong(timestampCacheTimeKey, System.currentTimeMillis())
                    apply()
                }
                Log.d("MainActivity", "fetchWmsTimestamps took ${System.currentTimeMillis() - startTime} ms, timestamps: $sortedSynthetic")
                sortedSynthetic
            }
        }
    } catch (e: Exception) {
        // Network, XML and date-parse failures all end here and yield an empty list.
        Log.e("MainActivity", "Failed to fetch timestamps for $layer: ${e.message}", e)
        emptyList()
    }
}
