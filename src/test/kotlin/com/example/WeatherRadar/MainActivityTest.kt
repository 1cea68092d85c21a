package com.example.WeatherRadar

import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchesAndBindsTheMainLayout() {
        val activity = startApp().get()
        assertSame(activity.binding.mapView, activity.findViewById(R.id.mapView))
        assertSame(activity.binding.timeSlider, activity.findViewById(R.id.timeSlider))
        assertSame(activity.binding.LocateToPositionButton, activity.findViewById(R.id.LocateToPositionButton))
    }
}
