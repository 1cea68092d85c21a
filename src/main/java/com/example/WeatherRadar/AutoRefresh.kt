package com.example.WeatherRadar

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Automatic refresh system for radar data
 *
 * Updates data every [MainActivity.updateInterval] minutes:
 * 1. Reloads radar time ranges from WMS
 * 2. Refreshes current radar layer
 * 3. Refreshes lightning data
 * 4. Clears stale tiles
 * 5. Reset time slider to last frame
 */

/**
 * Periodically refreshes the data while the scope is active,
 * cancelling any refresh still in progress before starting a new one
 */
internal suspend fun CoroutineScope.autoRefreshLoop(activity: MainActivity) {
    // Each cycle waits first, so the first refresh comes one full interval after the loop starts.
    while (isActive) {
        // Wait for configured auto-refresh interval before updating data
        delay(activity.updateInterval * 60 * 1000) // updateInterval minutes
        // Cancelling the previous job keeps two refreshes from writing timestamps and slider state
        // at once.
        activity.debounceJob?.cancel()
        activity.debounceJob = launch { refreshRadarData(activity) }
    }
}

/**
 * All the logic necessary to refresh radar data
 */
private suspend fun refreshRadarData(activity: MainActivity) {
    activity.binding.loadingProgress.visibility = View.VISIBLE
    val radarName = activity.currentRadarName
    val type = activity.currentRadarType

    val wmsName = if (radarName != null && type != null) {
        val baseWmsName = activity.radarWmsNames[radarName] ?: "suomi_dbz_eureffin"
        // Otherwise the name is base + "_" + type, with "_20" added for etop: base "b", type
        // "etop" gives "b_etop_20". Radar names missing from the map fall back to the national
        // base name.
        when {
            // Pairs compare by value, since infix to binds tighter than ==.
            radarName to type == "Vihti" to "vrad" -> "vihti_vrad_4deg"
            radarName to type == "Kankaanpää" to "hclass" -> "radar_kankaanpaa_hclass_3067"
            radarName to type == "Kankaanpää" to "etop" -> "radar_kankaanpaa_etop-2_3067"
            radarName to type == "Kankaanpää" to "vrad" -> "radar_kankaanpaa_vrad_3067"
            radarName to type == "Kaunispää" to "etop" -> "radar_etop_fikau_dbzh"
            else -> "${baseWmsName}_${type}${if (type == "etop") "_20" else ""}"
        }
    } else {
        "suomi_dbz_eureffin"
    }

    activity.timestamps = activity.fetchWmsTimestamps(wmsName)
    // With no frames, the old layer and slider are left as they were.
    if (activity.timestamps.isEmpty()) {
        Toast.makeText(activity, "Ei dataa", Toast.LENGTH_SHORT).show()
        activity.binding.loadingProgress.visibility = View.GONE
        return
    }

    activity.selectedTimeIndex = activity.timestamps.size - 1
    // Max is set before progress so the new index is not clamped to the old max.
    activity.binding.timeSlider.max = activity.timestamps.size - 1
    activity.binding.timeSlider.progress = activity.selectedTimeIndex
    activity.binding.timeLabel.text = activity.formatLocalTime(activity.timestamps[activity.selectedTimeIndex])

    if (activity.currentRadarName != null && activity.currentRadarType != null) {
        activity.loadRadarLayer(activity.currentRadarName!!, activity.currentRadarType!!)
    } else {
        activity.setupMap()
    }

    activity.cacheLightningData()
    activity.updateLightningData()
    activity.updateLightningDisplay()
    CacheUtil.clearStaleCache()

    activity.binding.loadingProgress.visibility = View.GONE
}
