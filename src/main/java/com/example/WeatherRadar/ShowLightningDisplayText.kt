/*
 * Writes the given text into the lightning status view.
 */
package com.example.WeatherRadar

internal suspend fun MainActivity.showLightningDisplayText(text: String) {
    binding.lightningDisplay.text = text
}
