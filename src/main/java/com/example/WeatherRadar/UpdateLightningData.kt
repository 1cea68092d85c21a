/*
 * Finds the selected frame and the newest frame and passes both to applyLightningUpdate.
 */
package com.example.WeatherRadar

import java.time.Instant

/** Shows the live strikes of the selected frame, from the data cached for the newest frame. */
suspend fun MainActivity.updateLightningData() {
    val timestamp = timestamps.getOrNull(selectedTimeIndex) ?: return
    // The newest frame is chosen by parsed time, not by list position. Re-formatting it gives the
    // key one fixed form.
    val latest = timestamps.maxByOrNull { Instant.parse(it) } ?: return
    if (!isMapInitialized) return
    applyLightningUpdate(Instant.parse(latest).toString(), Instant.parse(timestamp), timestamp)
}
