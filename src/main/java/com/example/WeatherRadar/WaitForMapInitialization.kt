/*
 * A suspending gate that polls map readiness every 200 ms, so callers either go on or give up
 * after one bounded wait.
 */
package com.example.WeatherRadar

import android.util.Log
import kotlinx.coroutines.delay

/** True once the map and its style are ready; false if they are not within about 2 s. */
suspend fun MainActivity.waitForMapInitialization(): Boolean {
    var mapReady = false
    var retryCount = 0
    val maxRetries = 10
    // Waits up to 10 × 200 ms, about 2 s, for the map style; delay suspends rather
    // than blocking the main thread.
    while (!mapReady && retryCount < maxRetries) {
        // mapLibreMap is lateinit and may not be initialized yet
        mapReady = try {
            // isMapInitialized is read first, so style is read only once mapLibreMap is set.
            isMapInitialized && mapLibreMap.style != null
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
        if (!mapReady) {
            Log.d("MainActivity", "Map style not ready, retrying in 200ms ($retryCount/$maxRetries)")
            delay(200)
            retryCount++
        }
    }
    // False means all 10 checks failed.
    return mapReady
}
