/*
 * Runs the lightning cache, update and display steps in sequence.
 */
package com.example.WeatherRadar

internal suspend fun MainActivity.refreshLightningAfterRestore() {
    cacheLightningData()
    updateLightningData()
    updateLightningDisplay()
}
