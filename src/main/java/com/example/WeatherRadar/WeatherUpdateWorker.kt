/*
 * Refreshes the radar frame timestamps of one WMS layer in the background and sends a broadcast
 * when they change. WorkManager calls doWork, which reads the stored timestamp set from
 * SharedPreferences and then calls fetchWmsTimestamps. It stores the result and broadcasts only
 * when the fetched list differs from the stored one. fetchWmsTimestamps uses the same preference
 * keys. It either reuses a fresh stored set or downloads GetCapabilities through an OkHttp client
 * backed by CacheUtil.tileCache and builds the timestamps from the layer's time dimension.
 * CacheUtil.initialize therefore has to run before that fetch.
 */
package com.example.WeatherRadar

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.edit
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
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

/**
 * Runs as a CoroutineWorker, so WorkManager calls doWork, and the returned Result decides whether
 * the work is run again.
 */
class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    companion object {
        /**
         * fetchWmsTimestamps writes this same file name as a literal, so both functions share the
         * "cached_timestamps_" and "timestamp_cache_time_" keys.
         */
        private const val PREFS_NAME = "WeatherRadarPrefs"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // This must come before fetchWmsTimestamps, which passes CacheUtil.tileCache to the OkHttp
        // client.
        try {
            // Initialize CacheUtil
            CacheUtil.initialize(applicationContext)

            val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // This name is part of both preference keys, is the "layer" extra of the broadcast,
            // and is the name searched for in GetCapabilities.
            val layerName = "suomi_dbz_eureffin" // Hardcoded layer

            // Read the previously cached timestamps before fetching, since fetching updates the cache
            val cachedTimestamps = prefs.getStringSet("cached_timestamps_$layerName", emptySet())?.toList() ?: emptyList()

            // Fetch timestamps for the primary layer
            val timestamps = fetchWmsTimestamps(layerName)

            // Compare with cached timestamps to detect new timestamps
            val hasNewTopTimestamp = timestamps.isNotEmpty() && timestamps != cachedTimestamps.sorted()

            // An empty list means the fetch failed or the layer was not found; doWork then changes
            // nothing it stored and still reports success.
            if (timestamps.isNotEmpty()) {
                // The whole lists are compared: if fetch returned the still-fresh stored set, both
                // sides match and nothing is sent, while a new frame at the end makes them differ.
                if (hasNewTopTimestamp) {
                    // Cache the fetched timestamps for future use
                    prefs.edit {
                        // When the list came from the network, fetchWmsTimestamps has already
                        // written these keys, and this write refreshes the cache time again.
                        putStringSet("cached_timestamps_$layerName", timestamps.toSet())
                        putLong("timestamp_cache_time_$layerName", System.currentTimeMillis())
                    }
                    // Broadcast since new timestamps were detected
                    val intent = Intent("com.example.WeatherRadar.UPDATE").apply {
                        putExtra("layer", layerName)
                    }
                    // Listeners for this action receive the layer name in the "layer" extra.
                    applicationContext.sendBroadcast(intent)
                    Log.d("WeatherUpdateWorker", "Broadcasted update for layer: $layerName, new timestamps: ${timestamps.size}")
                } else {
                    Log.d("WeatherUpdateWorker", "No new timestamps, skipping broadcast")
                }
            } else {
                Log.w("WeatherUpdateWorker", "No timestamps fetched for $layerName")
            }

            Result.success()
        } catch (e: Exception) {
            Log.e("WeatherUpdateWorker", "Background update failed: ${e.message}", e)
            // Only exceptions outside fetchWmsTimestamps' own try block reach here, such as an
            // unparsable stored timestamp in its cache check; WorkManager then runs the work again
            // later.
            Result.retry()
        }
    }

    /**
     * Returns timestamps oldest first. They are the stored set if it is recent, a list built from
     * the layer's time dimension, or three synthetic entries; a missing layer or an error gives an
     * empty list, and an HTTP error gives the stored list.
     */
    private suspend fun fetchWmsTimestamps(layerName: String = "suomi_dbz_eureffin"): List<String> = withContext(Dispatchers.IO) {
        val prefs = applicationContext.getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
        val now = Instant.now()
        val cacheKey = "cached_timestamps_$layerName"
        val timestampCacheDurationMillis = 3 * 60 * 1000 // 3 minutes

        // Check SharedPreferences cache
        val cachedTimestamps = prefs.getStringSet(cacheKey, emptySet())?.toList() ?: emptyList()
        // This is zero when nothing was ever stored, so the age check below fails and the network
        // path runs.
        val cacheTime = prefs.getLong("timestamp_cache_time_$layerName", 0L)

        // Use SharedPreferences cache if it's recent and valid
        if (cachedTimestamps.isNotEmpty() && System.currentTimeMillis() - cacheTime < timestampCacheDurationMillis) {
            val latestTime = cachedTimestamps.maxByOrNull { Instant.parse(it) }
            // Reuse needs both conditions: the set was stored under three minutes ago, and its
            // newest frame is less than five minutes old.
            if (latestTime != null && Instant.parse(latestTime).isAfter(now.minus(5, ChronoUnit.MINUTES))) {
                Log.d("WeatherUpdateWorker", "Using cached timestamps for $layerName: count=${cachedTimestamps.size}, timestamps=$cachedTimestamps")
                return@withContext cachedTimestamps.sortedBy { Instant.parse(it) }
            }
        }

        // Clear stale SharedPreferences cache
        if (cachedTimestamps.isNotEmpty()) {
            val latestTime = cachedTimestamps.maxByOrNull { Instant.parse(it) }
            // Only a set whose newest frame is over five minutes old is removed; a set that is
            // recent but past its three minutes stays stored.
            if (latestTime != null && Instant.parse(latestTime).isBefore(now.minus(5, ChronoUnit.MINUTES))) {
                prefs.edit().remove(cacheKey).remove("timestamp_cache_time_$layerName").apply()
                Log.d("WeatherUpdateWorker", "Cleared stale timestamp cache for $layerName")
            }
        }

        // Configure OkHttpClient with tileCache
        val client = OkHttpClient.Builder()
            .cache(CacheUtil.tileCache)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                // The time is measured around chain.proceed; cacheResponse is non-null when the
                // HTTP cache supplied or validated the response.
                val startTime = System.nanoTime()
                val response = chain.proceed(request)
                val endTime = System.nanoTime()
                val duration = (endTime - startTime) / 1_000_000 // Convert to milliseconds
                Log.d("WeatherUpdateWorker", "Request to ${request.url} took $duration ms, cacheHit=${response.cacheResponse != null}")
                response
            }
            .build()

        // Fetch GetCapabilities XML
        val request = Request.Builder()
            .url("https://openwms.fmi.fi/geoserver/wms?request=GetCapabilities")
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("WeatherUpdateWorker", "GetCapabilities failed: HTTP ${response.code}")
                    // This falls back to the list read at the start, which is empty if nothing was
                    // stored.
                    return@withContext cachedTimestamps.sortedBy { Instant.parse(it) }
                }

                // A response without a body yields an empty list.
                val xml = response.body?.string() ?: return@withContext emptyList()
                Log.d("WeatherUpdateWorker", "GetCapabilities response: length=${xml.length}")

                // Parse XML to find timestamps for the layer
                val factory = XmlPullParserFactory.newInstance()
                val parser = factory.newPullParser()
                parser.setInput(StringReader(xml))
                var eventType = parser.eventType
                var currentLayerName: String? = null
                var timeRange: String? = null
                var found = false
                // The same substring removals are applied to the wanted name and to each parsed
                // layer name, so the two are compared only after removal.
                val layerNameToFind = layerName.replace("Radar:", "").replace("_3067", "").replace("-2", "").replace("_20", "")

                while (eventType != XmlPullParser.END_DOCUMENT && !found) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            when (parser.name) {
                                "Layer" -> {
                                    // Each Layer start resets both values, so they belong to the
                                    // Layer opened most recently; only the first Name after it is
                                    // kept, and later Name tags, for example under Style, are
                                    // ignored.
                                    currentLayerName = null
                                    timeRange = null
                                }
                                "Name" -> {
                                    if (currentLayerName == null) {
                                        currentLayerName = parser.nextText().trim()
                                        Log.d("WeatherUpdateWorker", "Found layer: $currentLayerName")
                                    }
                                }
                                "Dimension" -> {
                                    if (parser.getAttributeValue(null, "name") == "time") {
                                        // nextText returns the element's text and leaves the
                                        // parser on its end tag, so the next call continues after
                                        // the element.
                                        timeRange = parser.nextText().trim()
                                        Log.d("WeatherUpdateWorker", "Found timeRange for $currentLayerName: $timeRange")
                                    }
                                }
                            }
                        }
                        // A match is checked at the Layer end tag, once both the name and the time
                        // dimension are known; setting found stops the loop, so timeRange keeps
                        // the matched layer's value.
                        XmlPullParser.END_TAG -> {
                            if (parser.name == "Layer" && currentLayerName != null && timeRange != null) {
                                val normalizedLayerName = currentLayerName.replace("Radar:", "").replace("_3067", "").replace("-2", "").replace("_20", "")
                                if (normalizedLayerName == layerNameToFind) {
                                    found = true
                                    Log.d("WeatherUpdateWorker", "Matched layer $layerName with $currentLayerName")
                                }
                            }
                        }
                    }
                    eventType = parser.next()
                }

                if (found && timeRange != null) {
                    // The time dimension is expected as start/end/period; only the end and the
                    // period are used.
                    val parts = timeRange.split("/")
                    if (parts.size != 3) {
                        Log.e("WeatherUpdateWorker", "Invalid timeRange format for $layerName: $timeRange")
                        return@withContext emptyList()
                    }

                    val endTime = Instant.parse(parts[1])
                    // For example, "PT5M" gives 5; a period that is not whole minutes, such as
                    // "PT1H", does not parse and falls back to 5.
                    val intervalMinutes = parts[2].removePrefix("PT").removeSuffix("M").toLongOrNull() ?: 5L
                    Log.d("WeatherUpdateWorker", "Parsed time range for $layerName: end=$endTime, interval=$intervalMinutes minutes")

                    val timestamps = mutableListOf<String>()
                    var currentTime = endTime
                    val minTime = now.minus(65, ChronoUnit.MINUTES)
                    val maxTimestamps = 12

                    // Walks back from the end time. Example: with end 12:00, interval 5 and now
                    // 12:03, minTime is 10:58; adding 12:00, 11:55 and so on down to 11:05 reaches
                    // the cap of 12, so 11:00 is not added.
                    while (currentTime >= minTime && timestamps.size < maxTimestamps) {
                        timestamps.add(currentTime.toString())
                        currentTime = currentTime.minus(intervalMinutes, ChronoUnit.MINUTES)
                    }

                    // The loop adds the newest frame first, so sorting puts the list oldest first.
                    val sortedTimestamps = timestamps.sortedBy { Instant.parse(it) }
                    if (sortedTimestamps.isNotEmpty()) {
                        // Save to SharedPreferences
                        prefs.edit {
                            putStringSet(cacheKey, sortedTimestamps.toSet())
                            putLong("timestamp_cache_time_$layerName", System.currentTimeMillis())
                        }
                        Log.d("WeatherUpdateWorker", "Generated timestamps for $layerName: count=${sortedTimestamps.size}, timestamps=$sortedTimestamps")
                        return@withContext sortedTimestamps
                    } else {
                        Log.w("WeatherUpdateWorker", "No timestamps generated for $layerName")
                    }

                    // Fallback with a few synthetic timestamps spaced by the parsed interval
                    Log.w("WeatherUpdateWorker", "No valid timestamps, generating synthetic timestamps for $layerName")
                    // This is reached only when the end time is more than 65 minutes before now.
                    // With a 5-minute interval it returns now−10, now−5 and now, and nothing is
                    // stored.
                    val syntheticTimestamps = mutableListOf<String>()
                    for (i in 0 until 3) { // Generate 3 timestamps
                        syntheticTimestamps.add(now.minus(i * intervalMinutes, ChronoUnit.MINUTES).toString())
                    }
                    Log.d("WeatherUpdateWorker", "Generated synthetic timestamps for $layerName: $syntheticTimestamps")
                    return@withContext syntheticTimestamps.sortedBy { Instant.parse(it) }
                }

                // This is reached when no Layer matched, or when the matched one had no time
                // dimension.
                Log.e("WeatherUpdateWorker", "Layer $layerName not found or no timeRange in GetCapabilities. Normalized layer: $layerNameToFind")
                return@withContext emptyList()
            }
        } catch (e: Exception) {
            // Network, XML and date errors here are logged and give an empty list, which doWork
            // treats as success without a broadcast.
            Log.e("WeatherUpdateWorker", "Failed to fetch timestamps for $layerName: ${e.message}", e)
            return@withContext emptyList()
        }
    }
}
