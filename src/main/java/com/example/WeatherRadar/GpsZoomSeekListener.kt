/*
 * Mirrors the GPS zoom slider into the activity: each user drag updates the label, stores the
 * value as the zoom level and persists state, while programmatic changes are ignored.
 */
package com.example.WeatherRadar

import android.widget.SeekBar

// SeekBar listener for GPS zoom level
class GpsZoomSeekListener(private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            activity.binding.gpsZoomLabel.text = "GPS Zoom-taso: $progress"
            activity.gpsZoomLevel = progress
            activity.saveState()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
