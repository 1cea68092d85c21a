package com.example.WeatherRadar

import java.time.Instant
import kotlin.comparisons.compareValues

/** Second alternative comparator for ascending timestamps (Instant-based). */
class TimestampAscendingAlt2<T> : Comparator<T> {
    /**
     * Sorts oldest first, the same as TimestampAscending. Elements must be ISO-8601 strings.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(Instant.parse(a as String), Instant.parse(b as String))
}
