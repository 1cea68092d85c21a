/*
 * Shows the no-data message, which includes the requested range in hours.
 */
package com.example.WeatherRadar

internal suspend fun MainActivity.showNoLightningMessage(range: Int) {
    binding.lightningDisplay.text = "Ei salamatietoja ${range} tunnille"
}
