/*
 * A non-suspending wrapper that delegates straight to updateLocationMarker.
 */
package com.example.WeatherRadar

fun MainActivity.refreshLocationMarker() {
    updateLocationMarker()
}
