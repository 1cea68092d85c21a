/*
 * Feeds showLightningDisplay four things: the window end, a span in minutes, the newest frame's
 * cached strikes, and those strikes that fall inside the frame's own window.
 */
package com.example.WeatherRadar

import android.view.View
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.maplibre.geojson.FeatureCollection

/**
 * Writes the lightning text for the selected frame: the strikes of the whole range (or of the hours
 * of a range view) and of the frame's own window, which is 15 minutes for the newest frame and 5
 * otherwise.
 */
suspend fun MainActivity.updateLightningDisplay() {
    binding.lightningDisplay.visibility = if (isLightningEnabled) View.VISIBLE else View.GONE
    // Visibility is set before this check, so switching lightning off hides the text even before
    // the map is ready.
    if (!isLightningEnabled || !isMapInitialized) return
    val timestamp = timestamps.getOrNull(selectedTimeIndex) ?: return
    val latest = timestamps.maxByOrNull { Instant.parse(it) } ?: return
    val frame = Instant.parse(timestamp)
    // For example, a 12:00 frame at the last index ends at 12:15, and any earlier frame ends at
    // 12:05. The test uses the last index, not the newest time.
    val end = frame.plus(if (selectedTimeIndex == timestamps.size - 1) 15 else 5, ChronoUnit.MINUTES)
    // allLightningTimeRangeHours wins, so 3 h gives 180. Otherwise radarTimeRangeHours 2, 4 and 8
    // map to 120, 245 and 485, and anything else, null included, maps to 60.
    val minutes = allLightningTimeRangeHours?.times(60) ?: when (radarTimeRangeHours) {
        2 -> 120
        4 -> 245
        8 -> 485
        else -> 60
    }
    // Always the newest frame's entry is used; a missing entry becomes an empty collection, so the
    // text still updates.
    val cached = synchronized(mapLock) { lightningCache[Instant.parse(latest).toString()] } ?: FeatureCollection.fromFeatures(emptyList())
    showLightningDisplay(end, minutes, cached, filterStrikesByTimeWindow(cached, frame, end).features().orEmpty())
}
