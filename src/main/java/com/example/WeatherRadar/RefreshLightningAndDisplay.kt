package com.example.WeatherRadar

// Reloads lightning data and refreshes its display.
internal suspend fun MainActivity.refreshLightningAndDisplay() {
    // The three steps run in this order, each finishing before the next starts.
    cacheLightningData()
    updateLightningData()
    updateLightningDisplay()
}
