package com.example.WeatherRadar

/**
 * Order matters: the cache is filled before the data and display read it.
 */
private suspend fun MainActivity.refreshLightningDataDelayed() {
        // Hae uusi data taustalla
        cacheLightningData()
        
        kotlinx.coroutines.delay(200)

        // Päivitä UI uudella datalla
        updateLightningData()
        updateLightningDisplay()
    }
