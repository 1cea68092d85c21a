package com.example.WeatherRadar

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.maplibre.android.maps.MapLibreMap

// Retry functionality for failed map style loading
internal suspend fun MainActivity.retryStyleLoad(
    map: MapLibreMap,
    styleJson: String,
    retryCount: Ref.IntRef,
    maxRetries: Int,
    isRadarSelected: Boolean,
    isObservationsEnabled: Boolean,
    retryDelayMs: Long
) {
    // Waits before every retry. retryCount is an IntRef shared with setupMapLoadStyle, so the
    // count carries across attempts.
    delay(retryDelayMs)
    // Logs the count plus one as the number of the attempt now starting.
    Log.d("MainActivity", "Retrying style load (attempt ${retryCount.element + 1})")
    // Try loading the style again with the same retry state
    setupMapLoadStyle(
        map = map,
        styleJson = styleJson,
        activity = this,
        retryCount = retryCount,
        maxRetries = maxRetries,
        isRadarSelected = isRadarSelected,
        isObservationsEnabled = isObservationsEnabled,
        retryDelayMs = retryDelayMs
    )

}
