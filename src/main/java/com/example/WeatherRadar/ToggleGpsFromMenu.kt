/*
 * Suspending entry point that toggles GPS on the activity.
 */
package com.example.WeatherRadar

suspend fun toggleGpsFromMenu(activity: MainActivity) {
    activity.toggleGps()
}
