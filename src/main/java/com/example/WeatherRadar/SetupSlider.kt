/*
 * Pushes MainActivity's timestamps and selectedTimeIndex into the time slider and its label, then
 * hands later drags to SliderChangeListener.
 */
package com.example.WeatherRadar

/** Fits the time slider to the frames, on the selected one, with its time in the label. */
fun MainActivity.setupSlider() {
    // With no frames the max is 0, not -1, and the slider is disabled.
    binding.timeSlider.max = (timestamps.size - 1).coerceAtLeast(0)
    binding.timeSlider.progress = selectedTimeIndex
    binding.timeSlider.isEnabled = timestamps.isNotEmpty()
    timestamps.getOrNull(selectedTimeIndex)?.let { binding.timeLabel.text = formatLocalTime(it) }
    binding.timeSlider.setOnSeekBarChangeListener(SliderChangeListener(this))
}
