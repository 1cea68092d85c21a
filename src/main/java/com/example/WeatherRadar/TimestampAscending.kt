/*
 * Orders ISO-8601 timestamp strings oldest first by parsing each one as an Instant.
 */
package com.example.WeatherRadar

import java.time.Instant
import kotlin.comparisons.compareValues

class TimestampAscending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(Instant.parse(a as String), Instant.parse(b as String))
}
