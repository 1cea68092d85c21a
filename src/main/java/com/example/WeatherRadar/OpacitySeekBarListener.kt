/*
 * Reacts to user moves of the opacity slider by storing the new opacity on the activity, showing
 * it, applying it to visible layers and saving state.
 */
package com.example.WeatherRadar

import android.widget.SeekBar

internal class OpacitySeekBarListener(private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Progress is divided by 100, so 75 becomes 0.75, and the label shows this fraction.
            activity.wmsOpacity = progress / 100f
            activity.binding.opacityLabel.text = "Läpinäkyvyys: ${activity.wmsOpacity}"
            // Update only the opacity of currently visible layers
            activity.updateVisibleLayerOpacityOnly(activity.wmsOpacity)
            activity.saveState()
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
