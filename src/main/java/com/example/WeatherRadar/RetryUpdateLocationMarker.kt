package com.example.WeatherRadar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tries again after 500 ms on the main thread; updateLocationMarker retries this way until the
 * map is ready.
 */
fun MainActivity.retryUpdateLocationMarker() {
    CoroutineScope(Dispatchers.Main).launch {
        delay(500)
        updateLocationMarker()
    }
}
