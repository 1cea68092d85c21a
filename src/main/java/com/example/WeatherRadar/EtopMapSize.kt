/*
 * Returns the map view's measured size in pixels. If either measured dimension is not positive, it
 * falls back to the laid-out width and height.
 */
package com.example.WeatherRadar

import android.util.Log

fun MainActivity.etopMapSize(): Pair<Int, Int> {
    return if (binding.mapView.measuredWidth > 0 && binding.mapView.measuredHeight > 0) {
        Pair(binding.mapView.measuredWidth, binding.mapView.measuredHeight)
    } else {
        Log.w("MainActivity", "Invalid map size: ${binding.mapView.measuredWidth}x${binding.mapView.measuredHeight}, using fallback")
        Pair(binding.mapView.width, binding.mapView.height)
    }
}
