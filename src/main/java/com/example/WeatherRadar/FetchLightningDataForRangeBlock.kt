/*
 * Fetches lightning strikes from the FMI open-data WFS service for an explicit start and end
 * instant and returns them as a FeatureCollection. The suspend entry point moves to Dispatchers.IO
 * and hands off to the blocking reader. The reader checks lightningCache under mapLock, sends the
 * HTTP request, parses the XML with parseLightningXml, and stores the result under mapLock again.
 * A non-success response, a missing body or any exception yields an empty collection instead of an
 * error.
 */
package com.example.WeatherRadar

import android.util.Log
import com.example.WeatherRadar.LightningUpdateWorker.parseLightningXml

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.maplibre.geojson.FeatureCollection

internal suspend fun MainActivity.fetchLightningDataForRange(startTime: Instant, endTime: Instant): FeatureCollection =
    withContext(Dispatchers.IO) { readLightningDataForRange(startTime, endTime) }

/** The blocking part of fetchLightningDataForRange, run off the main thread. */
private fun MainActivity.readLightningDataForRange(startTime: Instant, endTime: Instant): FeatureCollection {
    // Use the start time as the cache key.
    val cacheKey = startTime.toString()

    // A cached entry is reused only if its first feature's epochtime falls within the last five
    // minutes. For example, a first strike at 12:00 is served until 12:05 and refetched after
    // that. An empty cached collection has no first timestamp, so it is always refetched. The key
    // holds only the start instant, so calls with the same start but a different end share one
    // entry.
    synchronized(mapLock) {
        lightningCache[cacheKey]?.let { cached ->
            val firstTimestamp = cached.features()?.firstOrNull()?.getNumberProperty("epochtime")?.let { Instant.ofEpochSecond(it.toLong()) }
            if (firstTimestamp != null && firstTimestamp.isAfter(Instant.now().minus(5, ChronoUnit.MINUTES))) {
                Log.d("MainActivity", "Returning cached lightning data for range $cacheKey")
                return cached
            }
        }
    }

    // HTTP client with 10 s timeouts
    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // Timeouts, I/O errors and parse errors all land in the catch block and produce an empty
    // result. Failures are never cached, so the next call tries again.
    return try {
        val safeStartUniversal = ZonedDateTime.ofInstant(startTime, ZoneId.of("UTC"))
        val safeEndUniversal = ZonedDateTime.ofInstant(endTime, ZoneId.of("UTC"))

        // Truncate seconds and nanos for both start and end times
        val roundedStartTime = safeStartUniversal.withMinute(safeStartUniversal.minute)
            .withSecond(0)
            .withNano(0)
        // The withMinute call leaves the minute unchanged, so only seconds and nanos are dropped.
        // For example, 12:34:56.7Z becomes 12:34:00Z.
        val roundedEndTime = safeEndUniversal.withMinute(safeEndUniversal.minute)
            .withSecond(0)
            .withNano(0)

        val startTimeStr = DateTimeFormatter.ISO_INSTANT.format(roundedStartTime)
        val endTimeStr = DateTimeFormatter.ISO_INSTANT.format(roundedEndTime)

        val bbox = "13.623047,56.800878,43.154297,69.990535"
        val url = "https://opendata.fmi.fi/wfs?service=WFS&version=2.0.0&request=getFeature&storedquery_id=fmi::observations::lightning::multipointcoverage&bbox=$bbox&starttime=$startTimeStr&endtime=$endTimeStr"

        Log.d("MainActivity", "Fetching lightning data for range: $url")

        val request = Request.Builder().url(url).build()
        // use closes the response on every path, including the early returns inside the block.
        client.newCall(request).execute().use { response ->
            Log.d("MainActivity", "API response code: ${response.code}")
            if (!response.isSuccessful) {
                Log.e("MainActivity", "Lightning fetch failed with code ${response.code}")
                return FeatureCollection.fromFeatures(emptyList())
            }

            val xml = response.body?.string() ?: run {
                Log.e("MainActivity", "Empty response body")
                return FeatureCollection.fromFeatures(emptyList())
            }
            Log.d("MainActivity", "Response XML length: ${xml.length}")

            val fc = parseLightningXml(xml)
            // Writing under mapLock overwrites any stale entry for the same start key.
            synchronized(mapLock) {
                lightningCache[cacheKey] = fc
                Log.d("MainActivity", "Cached lightning data for range $cacheKey: ${fc.features()?.size ?: 0} features")
            }
            fc
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Failed to fetch lightning data for range $startTime to $endTime: ${e.message}", e)
        FeatureCollection.fromFeatures(emptyList())
    }
}
