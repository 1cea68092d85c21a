/*
 * Gives the map view's size in pixels. It uses the measured size when both dimensions are
 * positive; otherwise it logs a warning and uses the current width and height.
 */
package com.example.WeatherRadar

import android.util.Log

fun MainActivity.mapSize(): Pair<Int, Int> {
    return if (binding.mapView.measuredWidth > 0 && binding.mapView.measuredHeight > 0) {
        Pair(binding.mapView.measuredWidth, binding.mapView.measuredHeight)
    } else {
        Log.w(
            "MainActivity",
            "Invalid map size: ${binding.mapView.measuredWidth}x${binding.mapView.measuredHeight}, using fallback"
        )
        Pair(binding.mapView.width, binding.mapView.height)
    }
}
