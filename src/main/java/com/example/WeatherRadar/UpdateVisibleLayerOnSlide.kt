package com.example.WeatherRadar

import android.util.Log

suspend fun updateVisibleLayerOnSlide(activity: MainActivity, effectiveIndex: Int) {
    try {
        // Update radar layer visibility
        activity.updateVisibleLayer(effectiveIndex)

        // Reset lightning to live data and reload it
        activity.isShowingAllLightning = false
        activity.resetLightningLayerToLive()
        // The range is cleared with the flag so the reload shows live data.
        activity.allLightningTimeRangeHours = null
        activity.updateLightningData()

        // Schedule a debounced update
        activity.handler.removeCallbacks(activity.updateRunnable)
        activity.handler.postDelayed(activity.updateRunnable, 200)
    } catch (e: Exception) {
        Log.e("MainActivity", "Failed to update visible layer on slider progress: ${e.message}", e)
    }
}
