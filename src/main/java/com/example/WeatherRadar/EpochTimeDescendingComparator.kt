package com.example.WeatherRadar

import org.maplibre.geojson.Feature

/**
 * Sorts strikes newest first by epochtime. A strike without epochtime counts as currentTime.
 */
internal class EpochTimeDescendingComparator(private val currentTime: Long) : Comparator<Feature> {
    override fun compare(a: Feature, b: Feature): Int {
        val aTime = a.getNumberProperty("epochtime")?.toLong() ?: currentTime
        val bTime = b.getNumberProperty("epochtime")?.toLong() ?: currentTime
        return compareValues(bTime, aTime)
    }
}
