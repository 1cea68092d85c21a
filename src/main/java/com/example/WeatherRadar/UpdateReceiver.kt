/*
 * Responds to a broadcast by refreshing the radar time steps and the map on the main thread. A
 * broadcast that arrives within 5 seconds of the last accepted one is dropped, and that time is
 * kept in the activity's lastBroadcastTime. When no satellite layer is selected, it fetches
 * timestamps for the current layer and moves the slider to the newest one. It then reloads the
 * radar or sets up the map, and refreshes lightning if it is enabled.
 */
package com.example.WeatherRadar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdateReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val currentTime = System.currentTimeMillis()
        // E.g. accepted at 0 ms, a broadcast at 3000 ms is ignored and one at 6000 ms passes,
        // since only accepted broadcasts reset the time.
        if (currentTime - activity.lastBroadcastTime < 5000) {
            Log.d("MainActivity", "Ignoring rapid broadcast, last was ${currentTime - activity.lastBroadcastTime}ms ago")
            return
        }
        activity.lastBroadcastTime = currentTime
        CoroutineScope(Dispatchers.Main).launch {
            val prefs = activity.getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
            // New radar frames don't change a satellite layer; a single radar fetches its own frames.
            if (prefs.getString("selectedSatelliteLayer", null) != null) return@launch
            // Fetch only timestamps to update slider
            val layer = activity.getCurrentLayerName()
            // The slider reads this list, so it is replaced before any index is set; on an empty
            // list the old index and slider are left unchanged.
            activity.timestamps = activity.fetchWmsTimestamps(layer)
            if (activity.timestamps.isEmpty()) {
                Log.e("MainActivity", "No timestamps available for $layer")
                Toast.makeText(activity, "Ei dataa", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Jumps to the newest frame, e.g. with 12 timestamps the index and the slider max are
            // both 11.
            activity.selectedTimeIndex = activity.timestamps.size - 1
            activity.binding.timeSlider.max = activity.timestamps.size - 1
            activity.binding.timeSlider.progress = activity.selectedTimeIndex
            activity.binding.timeLabel.text = activity.formatLocalTime(activity.timestamps[activity.selectedTimeIndex])
            // Update map
            if (activity.currentRadarName != null && activity.currentRadarType != null) {
                // The names are copied into locals after the null check so that loadRadarLayer
                // receives non-null values.
                val (radarName, radarType) = activity.currentRadarName!! to activity.currentRadarType!!
                activity.loadRadarLayer(radarName, radarType)
            } else {
                activity.setupMap()
            }
            if (activity.isLightningEnabled) {
                activity.cacheLightningData()
                activity.updateLightningData()
                activity.updateLightningDisplay()
            }
        }
    }
}
