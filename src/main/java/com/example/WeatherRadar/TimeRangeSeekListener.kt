/*
 * Reacts to the radar time-range slider. A user change maps the slider step to hours, persists it,
 * drops all-lightning mode and cached strikes, and then refetches the WMS timestamps for the
 * current layer on the main thread. If frames arrive, it jumps to the newest one and reloads the
 * radar or the default map. With lightning on, it also refetches the strikes ending at the newest
 * frame and redraws them. lightningCache is only touched under activity.mapLock.
 */
package com.example.WeatherRadar

import android.util.Log
import android.view.View
import android.widget.SeekBar
import android.widget.Toast

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TimeRangeSeekListener(private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Runs on every progress change, including programmatic ones.
        CacheUtil.clearStaleCache() // Tarkista vanha cache
        if (fromUser) {
            // Steps 0 to 3 double the hours to 1, 2, 4 or 8, and any other step falls back to 1
            // hour, e.g. step 2 gives 4 hours.
            val newTimeRange = when (progress) {
                0 -> 1
                1 -> 2
                2 -> 4
                3 -> 8
                else -> 1
            }
            activity.lastFetchTimeObs = null    // Alusta viimeisin fetchObservations haku aika

            activity.radarTimeRangeHours = newTimeRange
            activity.saveState()
            activity.binding.timeRangeLabel.text = "Tutkan aikaväli: $newTimeRange ${if (newTimeRange == 1) "tunti" else "tuntia"}"
            activity.isShowingAllLightning = false
            activity.resetLightningLayerToLive()
            activity.allLightningTimeRangeHours = null
            // Lightning is cached by window end alone, so the strikes of the old range go.
            synchronized(activity.mapLock) { activity.lightningCache.clear() }
            // Launched on the main dispatcher, so the view updates below run on the UI thread.
            CoroutineScope(Dispatchers.Main).launch {
                activity.binding.loadingProgress.visibility = View.VISIBLE
                val fetched = activity.fetchWmsTimestamps(activity.getCurrentLayerName())
                // A later range chosen meanwhile has its own fetch; this one's frames are dropped.
                if (activity.radarTimeRangeHours != newTimeRange) return@launch
                activity.timestamps = fetched
                if (!activity.timestamps.isEmpty()) {
                    // Selects the newest frame, e.g. 12 frames give index 11, and fits the slider
                    // max to that last index.
                    activity.selectedTimeIndex = activity.timestamps.size - 1
                    activity.binding.timeSlider.max = activity.timestamps.size - 1
                    activity.binding.timeSlider.progress = activity.selectedTimeIndex
                    activity.binding.timeLabel.text = activity.formatLocalTime(activity.timestamps[activity.selectedTimeIndex])
                    // With a radar chosen, that radar is reloaded; otherwise the composite layer
                    // name is set and the map is rebuilt.
                    if (activity.currentRadarName != null && activity.currentRadarType != null) {
                        activity.loadRadarLayer(activity.currentRadarName!!, activity.currentRadarType!!)
                    } else {
                        activity.satLayer = "Tutkakomposiitti"
                        activity.setupMap()
                    }
                    if (activity.isLightningEnabled) {
                        synchronized(activity.mapLock) {
                            // Cleared again here so the cache holds only the fetch below.
                            activity.lightningCache.clear()
                            Log.d("MainActivity", "Cleared lightning cache for refresh")
                        }
                        // The newest frame is chosen by parsed instant, not list order;
                        // Instant.parse throws on a timestamp not in ISO-8601 form.
                        val currentTimestamp = activity.timestamps.maxByOrNull { Instant.parse(it) }
                        if (currentTimestamp == null) {
                            Log.w("MainActivity", "No valid timestamp for lightning fetch")
                            Toast.makeText(activity, "Ei aikaleimaa salamadataan", Toast.LENGTH_SHORT).show()
                        } else {
                            val newEndTime = Instant.parse(currentTimestamp)
                            val newEndTimeString = newEndTime.toString()
                            val newCollection = activity.fetchLightningData(newEndTime)
                            synchronized(activity.mapLock) {
                                // Keyed by the window end's ISO-8601 string.
                                activity.lightningCache.put(newEndTimeString, newCollection)
                                val featureCount = newCollection.features()?.size ?: 0
                                Log.d("MainActivity", "Cached new lightning data for $newEndTimeString: $featureCount features")
                            }
                            // All-lightning mode is reset again before the live redraw, with the
                            // data updated before the display, as in the catch path of
                            // LightningRangeTask.
                            activity.isShowingAllLightning = false
                            activity.resetLightningLayerToLive()
                            activity.allLightningTimeRangeHours = null
                            activity.updateLightningData()
                            activity.updateLightningDisplay()
                        }
                    }
                } else {
                    Toast.makeText(activity, "Ei dataa", Toast.LENGTH_SHORT).show()
                }
                // Runs whether or not timestamps were found.
                // Only the composite is rebuilt here; a chosen radar or satellite layer stays.
                if (activity.currentRadarName == null && activity.selectedSatelliteLayer == null) activity.restoreDefaultRadar()
                // Hidden after both branches, since the spinner was shown before the fetch.
                activity.binding.loadingProgress.visibility = View.GONE
            }

        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
