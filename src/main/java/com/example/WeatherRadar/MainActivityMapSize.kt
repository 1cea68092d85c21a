/*
 * Returns the map view's measured pixel width and height as a pair.
 */
package com.example.WeatherRadar

internal fun MainActivity.measureMapSize(): Pair<Int, Int> {
    val width = binding.mapView.measuredWidth
    val height = binding.mapView.measuredHeight
    return Pair(width, height)
}
