/*
 * Handles user drags on the notification-distance slider by snapping the value, writing it back to
 * the slider, storing it on the activity, showing it in the label and persisting state.
 */
package com.example.WeatherRadar

import android.widget.SeekBar

internal class DistanceSeekBarListener(private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            val step = 5 // Progress snaps down to multiples of this step
            // Integer division floors to the step, so progress 23 becomes 20 and 4 becomes 0.
            val roundedProgress = (progress / step) * step
            seekBar?.progress = roundedProgress
            activity.notificationDistance = roundedProgress
            activity.binding.distanceLabel.text = "Ilmoitusetäisyys: $roundedProgress km"
            activity.saveState()
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
