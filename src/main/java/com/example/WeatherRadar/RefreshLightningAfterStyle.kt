/*
 * After a style load, caches, updates and redraws lightning data in sequence, logging an exception
 * instead of propagating it.
 */
package com.example.WeatherRadar

import android.util.Log

internal suspend fun MainActivity.refreshLightningAfterStyle() {
                // Update lightning data when style loads
                try {
                    cacheLightningData()
                    updateLightningData()
                    updateLightningDisplay()
                    Log.d("MainActivity", "Lightning data updated after style load")
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to update lightning data: ${e.message}")
                }
            }
