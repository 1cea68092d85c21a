/*
 * Sorts timestamp strings chronologically by parsing each one as an ISO-8601 Instant.
 */
package com.example.WeatherRadar

import java.time.Instant

import kotlin.comparisons.compareValues

class SatelliteTimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(Instant.parse(a as String), Instant.parse(b as String))
    }
}
