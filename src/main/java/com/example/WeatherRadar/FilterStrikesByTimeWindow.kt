/*
 * Selects the strikes of one time slice from a fetched collection, for the slider's time window.
 */
package com.example.WeatherRadar

import java.time.Instant
import org.maplibre.geojson.FeatureCollection

/** The strikes whose epochtime (seconds) falls in [start, end). */
fun MainActivity.filterStrikesByTimeWindow(fc: FeatureCollection, start: Instant, end: Instant): FeatureCollection =
    FeatureCollection.fromFeatures(fc.features().orEmpty().filter { feature ->
        val time = feature.getNumberProperty("epochtime")?.toLong()?.let { Instant.ofEpochSecond(it) }
        // The window is half-open, so a strike exactly at end falls into the next slice. Strikes
        // without epochtime are always dropped.
        time != null && !time.isBefore(start) && time.isBefore(end)
    })
