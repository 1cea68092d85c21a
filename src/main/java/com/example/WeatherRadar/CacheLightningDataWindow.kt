/*
 * Fetches lightning data for a window that ends at the latest radar timestamp, rounded down, and
 * stores it in lightningCache under that end time. Calls are debounced, and the shared map is only
 * touched under mapLock.
 */
package com.example.WeatherRadar

import android.util.Log
import java.time.Instant

internal suspend fun MainActivity.cacheLightningData() {
    val now = System.currentTimeMillis()
    // The attempt time is stored before any other early return, so even calls that fetch nothing
    // restart the debounce.
    if (now - lastCacheAttempt < cacheDebounceInterval) return
    lastCacheAttempt = now
    val timeWindowMinutes = when (radarTimeRangeHours) {
        1 -> 60
        2 -> 120
        4 -> 245
        8 -> 485
        else -> 60
    }
    if (timestamps.isEmpty()) return
    val latestRadarTime = timestamps.maxByOrNull { Instant.parse(it) } ?: return
    val latestInstant = Instant.parse(latestRadarTime)
    val latestZdt = java.time.ZonedDateTime.ofInstant(latestInstant, java.time.ZoneId.of("UTC"))
    val minute = latestZdt.minute
    // Align the cache window end to a 5-minute boundary
    val roundedMinute = (minute / 5 * 5)
    // For example, 12:47:30 UTC becomes 12:45:00, so nearby timestamps share one key.
    val cacheEnd = latestZdt.withMinute(roundedMinute).withSecond(0).withNano(0).toInstant()
    val cacheKey = cacheEnd.toString()
    val cacheStart = cacheEnd.minus(timeWindowMinutes.toLong(), java.time.temporal.ChronoUnit.MINUTES)
    synchronized(mapLock) {
        // A cached window is reused only if its end is less than three minutes old.
        if (lightningCache.containsKey(cacheKey) && Instant.parse(cacheKey).isAfter(Instant.now().minus(3, java.time.temporal.ChronoUnit.MINUTES))) {
            return
        }
        // Drops entries whose end time is older than one window length before now.
        lightningCache.entries.removeAll { Instant.parse(it.key).isBefore(Instant.now().minus(timeWindowMinutes.toLong(), java.time.temporal.ChronoUnit.MINUTES)) }
    }
    // The fetch runs outside the lock, and its result is stored under the lock afterwards.
    val geoJson = fetchLightningData(cacheEnd)
    synchronized(mapLock) {
        lightningCache[cacheKey] = geoJson
        val featureCount = geoJson.features()?.size ?: 0
        Log.d("LightningSlider", "Cached lightning data for window $cacheKey: $featureCount features")
    }
}
