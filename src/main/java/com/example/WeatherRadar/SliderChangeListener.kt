/*
 * Drives the radar time selection from a SeekBar. While the user drags, each in-range value
 * updates selectedTimeIndex and the time label at once, and launches updateVisibleLayerOnSlide on
 * the main thread at most once per debounce interval. Releasing the slider clears
 * isSliderInteracting and resets the lightning layer to live data. lastUpdateTime gates updates in
 * both callbacks.
 */
package com.example.WeatherRadar

import android.util.Log
import android.widget.SeekBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SliderChangeListener(private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {
    /**
     * Milliseconds of the last launched slide update; starting at 0 lets the first change pass the
     * debounce check.
     */
    private var lastUpdateTime = 0L
    private val debounceInterval = 10L // 10ms for responsiveness

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Programmatic progress changes and values outside timestamps are ignored, which also
        // keeps the timestamps[progress] lookup in bounds.
        if (fromUser && activity.isMapInitialized && progress in 0 until activity.timestamps.size) {
            activity.selectedTimeIndex = progress
            activity.binding.timeLabel.text = activity.formatLocalTime(activity.timestamps[progress])
            val currentTime = System.currentTimeMillis()
            // The label changes every time, but layer updates are dropped within 10 ms of the last
            // one; changes at t=100, 104 and 112 ms launch updates only at 100 and 112.
            if (currentTime - lastUpdateTime >= debounceInterval) {
                lastUpdateTime = currentTime
                CoroutineScope(Dispatchers.Main).launch {
                    updateVisibleLayerOnSlide(activity, progress)
                }
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        activity.isSliderInteracting = true
        Log.d("MainActivity", "Slider interaction started")
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        activity.isSliderInteracting = false
        if (activity.isMapInitialized && seekBar != null && seekBar.progress in 0 until activity.timestamps.size) {
            activity.selectedTimeIndex = seekBar.progress
            Log.d("MainActivity", "Slider stopped: selectedTimeIndex=${activity.selectedTimeIndex}, timestamp=${activity.timestamps[activity.selectedTimeIndex]}")
            val currentTime = System.currentTimeMillis()
            // This check does not set lastUpdateTime, so a release within 10 ms of the last drag
            // update skips the lightning reset.
            if (currentTime - lastUpdateTime >= debounceInterval) {
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        Log.d("MainActivity", "Slider stop triggered layer update: index=${activity.selectedTimeIndex}, timestamp=${activity.timestamps[activity.selectedTimeIndex]}")
                        activity.isShowingAllLightning = false
                        activity.resetLightningLayerToLive()
                        activity.allLightningTimeRangeHours = null
                        activity.updateLightningData()
                        activity.updateLightningDisplay()
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Failed to update visible layer on slider stop: ${e.message}", e)
                    }
                }
            }
        }
    }
}
