package com.example.WeatherRadar

/**
 * Measures the current pixel size of the radar map view.
 *
 * This helper is used for Hclass GetFeatureInfo requests so that the
 * clicked screen coordinates can be converted correctly into WMS pixel
 * coordinates.
 *
 * @param activity MainActivity instance containing the radar map view
 */
fun measureRadarMapSize(activity: MainActivity): Pair<Int, Int> {
    // Both values are 0 until the view has completed a layout pass.
    return Pair(
        activity.binding.mapView.measuredWidth,
        activity.binding.mapView.measuredHeight
    )
}
