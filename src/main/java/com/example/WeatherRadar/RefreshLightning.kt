/*
 * Caches, reloads, then redraws the activity's lightning data, in that order.
 */
package com.example.WeatherRadar

suspend fun refreshLightning(activity: MainActivity) {
    activity.cacheLightningData()
    activity.updateLightningData()
    activity.updateLightningDisplay()
}
