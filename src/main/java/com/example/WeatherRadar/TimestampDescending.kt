/*
 * Orders ISO-8601 timestamp strings newest first by comparing the parsed instants in reverse.
 */
package com.example.WeatherRadar

import java.time.Instant
import kotlin.comparisons.compareValues

class TimestampDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(Instant.parse(b as String), Instant.parse(a as String))
}
