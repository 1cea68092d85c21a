package com.example.WeatherRadar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tries once more after 500 ms on the main thread. There is no further retry.
 */
fun MainActivity.retryUpdateLocationMarker() {
    CoroutineScope(Dispatchers.Main).launch {
        delay(500)
        updateLocationMarker()
    }
}
