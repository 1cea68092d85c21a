/*
 * Returns the map view's measured pixel width and height, width first.
 */
package com.example.WeatherRadar

class MapSizeProvider(
    private val activity: MainActivity
) {

    suspend operator fun invoke(): Pair<Int, Int> {
        return Pair(activity.binding.mapView.measuredWidth, activity.binding.mapView.measuredHeight)
    }
}
