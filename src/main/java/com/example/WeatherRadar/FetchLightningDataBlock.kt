package com.example.WeatherRadar

import java.time.Instant
import com.example.WeatherRadar.LightningUpdateWorker.parseLightningXml
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.maplibre.geojson.FeatureCollection

/**
 * Returns lightning strikes for the window ending at windowEndTime, or an empty collection when
 * the request fails.
 */
internal suspend fun MainActivity.fetchLightningData(windowEndTime: Instant): FeatureCollection =
    withContext(Dispatchers.IO) { readLightningData(windowEndTime) }

/** The blocking part of fetchLightningData, run off the main thread. */
private fun MainActivity.readLightningData(windowEndTime: Instant): FeatureCollection {
    // 1) The FMI range: 2 hours if the satellite overlay is active.
    val radarTimeRangeHours = if (selectedSatelliteLayer != null)
        2          // satellite mode uses 2 h
    else
        radarTimeRangeHours

    // 2) Cache key is based on the animation window end.
    val cacheKey = windowEndTime.toString()
    // The key holds only the end instant, so a range change clears the cache
    // (TimeRangeSeekListener).
    lightningCache[cacheKey]?.let { return it }

    // 3) Build query window based on radarTimeRangeHours for desired “x hours back”.
    val minutesAgo = when (radarTimeRangeHours) {
        2 -> 120
        // 245 is 4 h (240 min) plus 5 min; any range other than 2, 4 or 8 falls back to 60
        // minutes.
        4 -> 245
        8 -> 485
        else -> 60
    }

    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // Both branches build the same window. Example: 12:37:45 floors to 12:35:00, so a 2 h range
    // gives 10:35:00 to 12:50:00.
    val (windowStart, windowEnd) = if (IS_TEST_MODE) {
        /* ---------------- TEST MODE: snap to the *past* ---------------- */
        val safeUtc = ZonedDateTime.ofInstant(windowEndTime, ZoneId.of("UTC"))
        // Floor to previous 5-minute bucket
        val end5 = safeUtc
            .withMinute((safeUtc.minute / 5) * 5)
            .withSecond(0).withNano(0)
        val start = end5.minusMinutes(minutesAgo.toLong())
        // Extend the end 15 minutes ahead
        val endExtended = end5.plusMinutes(15)
        start to endExtended
    } else {
        /* ---------------- NORMAL MODE: snap to the *past* -------------- */
        val end = ZonedDateTime.ofInstant(windowEndTime, ZoneId.of("UTC"))
        // Floor to previous 5-minute bucket (never round up into the future)
        val roundedEnd = end
            .withMinute((end.minute / 5) * 5)
            .withSecond(0).withNano(0)
        val start = roundedEnd.minusMinutes(minutesAgo.toLong())
        // Extend the end 15 minutes ahead
        val endExtended = roundedEnd.plusMinutes(15)
        start to endExtended
    }

    val startTimeStr = DateTimeFormatter.ISO_INSTANT.format(windowStart)
    val endTimeStr   = DateTimeFormatter.ISO_INSTANT.format(windowEnd)

    val bbox = "13.623047,56.800878,43.154297,69.990535"
    val url = "https://opendata.fmi.fi/wfs?service=WFS&version=2.0.0&request=getFeature&" +
            "storedquery_id=fmi::observations::lightning::multipointcoverage&" +
            "bbox=$bbox&starttime=$startTimeStr&endtime=$endTimeStr"

    return try {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Failed responses and empty bodies are not cached, so the next call with this key
                // tries again.
                return FeatureCollection.fromFeatures(emptyList())
            }
            val xml = response.body?.string() ?: return FeatureCollection.fromFeatures(emptyList())
            // Parse into a FeatureCollection
            val fc = parseLightningXml(xml)
            // Cache for reuse
            lightningCache[cacheKey] = fc
            fc
        }
    } catch (e: Exception) {
        // Any exception, including a 10 s connect or read timeout, becomes an empty collection
        // that is not cached.
        FeatureCollection.fromFeatures(emptyList())
    }
}
