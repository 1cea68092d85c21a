/*
 * Maps a requested time to the nearest frame of a list of ISO-8601 instants, and supplies the
 * Kuopio radial-velocity elevation fallback.
 */
package com.example.WeatherRadar

import java.time.Duration
import java.time.Instant

/** The index of the frame nearest in time to target (0 for an empty list). */
fun MainActivity.findClosestTimestampIndex(list: List<String>, target: String): Int {
    val targetInstant = Instant.parse(target)
    // For frames at 12:00, 12:05 and 12:10 with target 12:07, the differences are 7, 2 and 3
    // minutes, so index 1 is chosen. On a tie, the earlier index wins. Instant.parse throws on a
    // malformed timestamp.
    return list.indices.minByOrNull { Duration.between(Instant.parse(list[it]), targetInstant).abs() } ?: 0
}

/** The elevation angle of Kuopio's radial velocity sweep, which the app shows from the lowest scan. */
fun MainActivity.getElevationForKuopioVrad(timestamp: String): String = "0.4"
