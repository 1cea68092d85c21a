/*
 * A suspending wrapper that delegates straight to updateLightningData.
 */
package com.example.WeatherRadar

suspend fun MainActivity.refreshLightningData() {
    updateLightningData()
}
