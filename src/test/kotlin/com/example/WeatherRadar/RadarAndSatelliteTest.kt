/*
 * Exercises switching between the radar composite, a single radar's product and a satellite layer,
 * with the sample data file served by a MockWebServer. chooseProduct, chooseFromMenu and long
 * presses drive the switches. The tests then check which of wmsLayers, radarLayers and
 * satelliteLayers is filled, the chosen names, the legend drawable and the radar toggle. Expected
 * frame counts come from frameCount. Restarts in the same application check what the saved choices
 * restore.
 */
package com.example.WeatherRadar

import android.view.View
import com.example.WeatherRadar.network.startNetworkStandIn
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J7, J8: single radars and satellite layers, with the start's sample data. */
@RunWith(RobolectricTestRunner::class)
class RadarAndSatelliteTest {
    /**
     * The path is resolved against the working directory of the test run.
     */
    private var server = startStandIn(File("stubs/network/sample-data.json").readText())

    @After
    fun stop() = server.shutdown()

    /** How many frames of a layer (step and delay in minutes) fall in the last `minutes`, at most `max`. */
    private fun frameCount(step: Long, delay: Long, minutes: Long, max: Int): Int {
        val now = Instant.now().epochSecond
        // The newest frame is now minus the delay, floored to a whole step.
        val newest = (now - delay * 60) / (step * 60) * (step * 60)
        // Counts frames back from the newest while they stay within the last minutes, up to max.
        // With step 5, delay 3, minutes 60 and now at 10:02:00, the newest frame is 09:55. The
        // frames from 09:55 back to 09:05 make 11, since 09:00 is before 09:02.
        return (0 until max).count { newest - it * step * 60 >= now - minutes * 60 }
    }

    /**
     * The legend is identified by the resource id its drawable was created from.
     */
    private fun MainActivity.legend() = shadowOf(binding.legendImageView.drawable).createdFromResId

    @Test
    fun radarProductShowsItsFramesAndTheSameAgainReturnsToTheComposite() {
        val activity = launchApp().get()
        activity.chooseProduct("Kuopio", R.id.menu_item_etop)
        assertEquals("Kuopio" to "etop", activity.currentRadarName to activity.currentRadarType)
        // Kuopio's etop is expected at 5-minute steps running 3 minutes late, at most 12 frames in
        // the hour. The composite's layers are removed.
        assertEquals(frameCount(5, 3, 60, 12), activity.radarLayers.size)
        assertTrue(activity.wmsLayers.isEmpty())
        assertEquals(R.drawable.etoplegend, activity.legend())

        // Choosing the same product again leaves the single radar and returns to the composite
        // with the dbz legend.
        activity.chooseProduct("Kuopio", R.id.menu_item_etop)
        runLooperUntil { activity.wmsLayers.isNotEmpty() }
        assertEquals(null, activity.currentRadarName)
        assertTrue(activity.radarLayers.isEmpty())
        assertEquals(activity.timestamps.size, activity.wmsLayers.size)
        assertEquals(R.drawable.dbzlegend, activity.legend())
    }

    @Test
    fun longPressOffersTheClosestRadarsProducts() {
        val activity = launchApp().get()
        // The press is 0.3° of latitude north of Nurmes and held for 600 ms, past tapMap's 500 ms
        // long press. Its popup offers the closest radar's products.
        activity.tapMap(activity.getRadarCoordinates("Nurmes")!!.let { org.maplibre.android.geometry.LatLng(it.latitude + 0.3, it.longitude) }, holdMs = 600)
        activity.clickInPopup(R.id.menu_item_vrad)
        runLooperUntil { !activity.isSwitchingRadar }
        assertEquals("Nurmes" to "vrad", activity.currentRadarName to activity.currentRadarType)
        assertEquals(R.drawable.vradlegend, activity.legend())
    }

    @Test
    fun chosenRadarSurvivesARangeChangeAndARestart() {
        val activity = launchApp().get()
        activity.chooseProduct("Vihti", R.id.menu_item_hclass)
        drag(activity.binding.timeRangeSlider, 1)
        runLooperUntil { activity.radarLayers.size > 12 }
        assertEquals("Vihti" to "hclass", activity.currentRadarName to activity.currentRadarType)
        // Range progress 1 is two hours, so the 5-minute frames, running 3 minutes late, fill at
        // most 24 layers.
        assertEquals(frameCount(5, 3, 120, 24), activity.radarLayers.size)

        val restarted = launchApp().get()
        assertEquals("Vihti" to "hclass", restarted.currentRadarName to restarted.currentRadarType)
        assertEquals(restarted.timestamps.size, restarted.radarLayers.size)
    }

    @Test
    fun satelliteLayerLeavesTheRadarSurvivesARangeChangeAndARestartThenTheNewestComposite() {
        val activity = launchApp().get()
        activity.chooseProduct("Kuopio", R.id.menu_item_etop)
        // Choosing a satellite layer clears the single radar and hides the legend. The radar
        // toggle stays disabled while the satellite layer is shown.
        chooseFromMenu(activity.binding.satelliteSelectorButton, "Satelliitti: infrapuna 10,8 µm")
        runLooperUntil { activity.satelliteLayers.isNotEmpty() && activity.binding.loadingProgress.visibility == View.GONE }
        assertEquals("msg_fes:ir108", activity.selectedSatelliteLayer)
        assertEquals(null to null, activity.currentRadarName to activity.currentRadarType)
        assertEquals(View.GONE, activity.binding.legendImageView.visibility)
        assertFalse(activity.binding.radarToggle.isEnabled)

        drag(activity.binding.timeRangeSlider, 1)
        runLooperUntil {
            activity.isMapInitialized && activity.binding.loadingProgress.visibility == View.GONE &&
                activity.satelliteLayers.size == activity.timestamps.size
        }
        // Satellite frames are expected every 10 minutes, running 20 minutes late, at most 12 in
        // the two hours.
        assertEquals(frameCount(10, 20, 120, 12), activity.satelliteLayers.size)
        assertTrue(activity.wmsLayers.isEmpty() && activity.radarLayers.isEmpty())

        val restarted = launchApp().get()
        assertEquals("msg_fes:ir108" to null, restarted.selectedSatelliteLayer to restarted.currentRadarName)
        assertEquals(restarted.timestamps.size, restarted.satelliteLayers.size)
        assertFalse(restarted.binding.radarToggle.isEnabled)

        // The slider is first moved off the newest frame. The checks below then show that choosing
        // the composite starts again at the newest frame, not at index 2.
        drag(restarted.binding.timeSlider, 2)
        chooseFromMenu(restarted.binding.satelliteSelectorButton, "Tutkakomposiitti")
        runLooperUntil { restarted.wmsLayers.isNotEmpty() && restarted.binding.loadingProgress.visibility == View.GONE }
        assertEquals(null, restarted.selectedSatelliteLayer)
        assertTrue(restarted.satelliteLayers.isEmpty())
        assertTrue(restarted.binding.radarToggle.isEnabled && restarted.binding.radarToggle.isChecked)
        val newest = restarted.timestamps.size - 1
        assertEquals(newest to newest, restarted.selectedTimeIndex to restarted.binding.timeSlider.progress)
        val newestTime = Instant.parse(restarted.timestamps[newest]).atZone(ZoneId.systemDefault())
        assertEquals(newestTime.format(DateTimeFormatter.ofPattern("HH:mm")), restarted.binding.timeLabel.text.toString())
        assertEquals(0.7f, restarted.wmsLayers[newest].rasterOpacity.value)
        assertEquals(R.drawable.dbzlegend to View.VISIBLE, restarted.legend() to restarted.binding.legendImageView.visibility)
    }

    @Test
    fun theCompositeChosenAgainShowsTheFramesTheServerHasNow() {
        fun composite(stepMinutes: Int) =
            """{"wms": {"openwms.fmi.fi": [{"name": "Radar:suomi_dbz_eureffin", "stepMinutes": $stepMinutes, "areas": []}]}}"""
        // At first the server has a frame every 10 minutes, then every 5.
        server.shutdown()
        server = startNetworkStandIn(composite(10))
        val activity = launchApp().get()
        // The server is swapped only after the launch, so the first frames come from the 10-minute
        // data.
        server.shutdown()
        server = startNetworkStandIn(composite(5))
        chooseFromMenu(activity.binding.satelliteSelectorButton, "Tutkakomposiitti")
        // A 10-minute step gives at most 6 frames in the starting hour and a 5-minute step up to
        // 12, so waiting for more than 7 waits for the new list.
        runLooperUntil { activity.timestamps.size > 7 && activity.binding.loadingProgress.visibility == View.GONE }
        // The last query parameter of each source URL must be TIME= with the matching timestamp,
        // so the layers are built for the frames the server has now.
        assertEquals(activity.timestamps.map { "TIME=$it" }, activity.wmsSourceUrls.map { it.substringAfterLast('&') })
    }
}
