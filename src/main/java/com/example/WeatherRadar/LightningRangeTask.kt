/*
 * Shows every lightning strike over the given number of hours, with the loading spinner shown
 * around the call. If loading throws, it falls back to live lightning by clearing the
 * all-lightning flags, then refreshing the data and redrawing.
 */
package com.example.WeatherRadar

import android.util.Log
import android.view.View
import android.widget.Toast

class LightningRangeTask(private val activity: MainActivity, private val hours: Int) {

    suspend fun execute() {
        activity.binding.loadingProgress.visibility = View.VISIBLE
        try {
            if (activity.binding.menuContainer.visibility == View.VISIBLE) {
                activity.binding.menuContainer.visibility = View.GONE
            }
            activity.displayAllLightning(hours)
        } catch (e: Exception) {
            Log.e("MainActivity", "Error displaying all lightning for $hours hours: ${e.message}", e)
            Toast.makeText(activity, "Virhe salamadatan latauksessa.", Toast.LENGTH_SHORT).show()
            // The all-lightning mode is undone in the same order TimeRangeSeekListener uses: flags
            // and layer first, then data update, then display.
            activity.isShowingAllLightning = false
            activity.resetLightningLayerToLive()
            activity.allLightningTimeRangeHours = null
            activity.updateLightningData()
            activity.updateLightningDisplay()
        }
        // Reached after both the success path and the caught-failure path.
        activity.binding.loadingProgress.visibility = View.GONE
    }
}
