/*
 * Turns the update-interval slider into minutes: each user change updates the label, persists
 * state and reschedules background updates.
 */
package com.example.WeatherRadar

import android.widget.SeekBar

// SeekBar listener for background update interval
class UpdateIntervalSeekListener(private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Progress is zero-based, so step 0 gives 1 minute and step 4 gives 5; only 1 takes
            // the singular label.
            activity.updateInterval = (progress + 1).toLong()
            val minuteText = if (activity.updateInterval < 2) "minuutti" else "minuuttia"
            activity.binding.updateIntervalLabel.text = "Päivitysväli: ${activity.updateInterval} $minuteText"

            activity.saveState()
            activity.scheduleBackgroundUpdates()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
