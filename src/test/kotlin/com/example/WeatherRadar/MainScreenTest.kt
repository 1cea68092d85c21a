/*
 * Drives the main screen's radar composite against a MockWebServer that serves one 5-minute layer
 * with ten hours of history and one area of value 30. start() launches through startApp and waits
 * for the composite. frames() recomputes the timestamps a test expects, and opacities() reads the
 * raster opacity of each "wms-layer-N". Together they let the assertions compare the app's frame
 * list, and which frame is drawn, with that expectation. The controller kept by start() lets a
 * test pause and resume the activity.
 */
package com.example.WeatherRadar

import android.os.Looper
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.layers.RasterLayer
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu

/** J1–J6, J21: the main screen from the start, against the network stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val server = startStandIn("""{"wms": {"openwms.fmi.fi": [{"name": "Radar:suomi_dbz_eureffin",
        "stepMinutes": 5, "historyHours": 10, "areas": [{"lat": 61.0, "lon": 25.0, "radiusKm": 20, "value": 30}]}]}}""")

    @After
    fun stop() = server.shutdown()

    /**
     * Set again by every start(). The refresh test pauses and resumes through it, and a second
     * start() replaces it with the new activity's controller.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun start(): MainActivity {
        controller = startApp()
        val activity = controller.get()
        // Unlike launchApp, this waits only for the composite's layers and for the loading
        // indicator to go.
        runLooperUntil { activity.wmsLayers.isNotEmpty() && activity.binding.loadingProgress.visibility != android.view.View.VISIBLE }
        return activity
    }

    /** The frames of the last `minutes` as the data defines them, oldest first. */
    private fun frames(minutes: Long): List<Instant> {
        val now = Instant.now()
        // The newest frame is now floored to a multiple of 300 s, with no delay subtracted.
        val newest = Instant.ofEpochSecond(now.epochSecond / 300 * 300)
        // Counts minutes / 5 frames back from the newest, oldest first, and keeps those no older
        // than minutes. At 10:07:30 with 60, the newest is 10:05 and the twelve frames run from
        // 09:10 to 10:05, all after 09:07:30. With 245 there are 49 frames, starting at 06:05.
        return (minutes / 5 - 1 downTo 0).map { newest.minus(5 * it, ChronoUnit.MINUTES) }.filter { it >= now.minus(minutes, ChronoUnit.MINUTES) }
    }

    private fun localTime(frame: Instant) = frame.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))

    private fun opacities(activity: MainActivity) =
        activity.wmsLayers.indices.map { (activity.mapLibreMap.style!!.getLayer("wms-layer-$it") as RasterLayer).rasterOpacity.value }

    @Test
    fun startShowsTheNewestCompositeFrame() {
        val activity = start()
        val frames = frames(60)
        assertEquals(frames.map { it.toString() }, activity.timestamps)
        // Every frame has a layer, but only the newest is drawn, at the default opacity of 0.7.
        assertEquals(List(frames.size - 1) { 0f } + 0.7f, opacities(activity))
        assertEquals(localTime(frames.last()), activity.binding.timeLabel.text.toString())
        assertEquals(frames.size - 1, activity.binding.timeSlider.progress)
    }

    @Test
    fun sliderShowsTheChosenFrameOnly() {
        val activity = start()
        // Progress 2 selects the frame at index 2, the third oldest, which alone gets the 0.7
        // opacity.
        drag(activity.binding.timeSlider, 2)
        assertEquals(List(activity.wmsLayers.size) { if (it == 2) 0.7f else 0f }, opacities(activity))
        assertEquals(localTime(frames(60)[2]), activity.binding.timeLabel.text.toString())
    }

    @Test
    fun opacitySliderSetsTheShownFramesOpacity() {
        val activity = start()
        // Progress 40 becomes opacity 0.4, one hundredth per step.
        drag(activity.binding.opacitySlider, 40)
        assertEquals(0.4f, opacities(activity).last(), 1e-6f)
        assertEquals("Läpinäkyvyys: 0.4", activity.binding.opacityLabel.text.toString())
    }

    @Test
    fun rangeSliderFetchesTheFramesOfTheRange() {
        val activity = start()
        // Range progress 2 is four hours, whose 49 frames reach back 245 minutes. The wait looks
        // past the twelve frames of the hour.
        drag(activity.binding.timeRangeSlider, 2)
        runLooperUntil { activity.wmsLayers.size > 12 && activity.binding.loadingProgress.visibility != android.view.View.VISIBLE }
        assertEquals(frames(245).map { it.toString() }, activity.timestamps)
        assertEquals(activity.timestamps.size, activity.wmsLayers.size)
        assertEquals("Tutkan aikaväli: 4 tuntia", activity.binding.timeRangeLabel.text.toString())
    }

    /** Runs the trigger and waits until the composite's frames have been built anew. */
    private fun assertReloads(activity: MainActivity, trigger: () -> Unit) {
        // The first layer's identity marks the current build. A reload makes new layer objects, so
        // !== tells a rebuild apart from the same frames left in place.
        val before = activity.wmsLayers.first()
        trigger()
        runLooperUntil { activity.wmsLayers.isNotEmpty() && activity.wmsLayers.first() !== before }
        assertNotSame(before, activity.wmsLayers.first())
    }

    @Test
    fun refreshAutoRefreshAndResumeReloadTheFrames() {
        val activity = start()
        assertReloads(activity) { activity.binding.refreshButton.performClick() }
        // The refresh button's spin animation is cleared once the reload has run.
        runLooperUntil { activity.binding.refreshButton.animation == null }
        assertNull(activity.binding.refreshButton.animation)
        // Advancing the main looper's clock by updateInterval minutes fires the automatic refresh
        // without any real waiting.
        assertReloads(activity) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(activity.updateInterval)) }
        assertReloads(activity) { controller.pause().resume() }
    }

    @Test
    fun settingsRangeAndBasemapComeBackAfterARestart() {
        val first = start()
        // The opacity, basemap, overlay and range chosen here are saved, and the second start() in
        // the same application must bring each of them back.
        drag(first.binding.opacitySlider, 55)
        first.binding.basemapSelectorButton.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The menu's listener is called directly, first with the satellite basemap and then with
        // the kiinteistojaotus checkbox, as two separate choices by a user.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.basemap_satellite))
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.kiinteistojaotus_checkbox))
        drag(first.binding.timeRangeSlider, 2)
        runLooperUntil { first.wmsLayers.size > 12 && first.binding.loadingProgress.visibility != android.view.View.VISIBLE }

        val second = start()
        assertEquals("Tutkan aikaväli: 4 tuntia" to 2, second.binding.timeRangeLabel.text.toString() to second.binding.timeRangeSlider.progress)
        assertEquals(frames(245).map { it.toString() }, second.timestamps)
        assertEquals(0.55f, second.wmsOpacity, 1e-6f)
        assertEquals(55, second.binding.opacitySlider.progress)
        val layers = second.mapLibreMap.style!!.layers
        // The satellite basemap is the style's first layer, the one drawn at the bottom.
        assertEquals("esri-satellite-layer", layers.first().id)
        assertEquals("visible", second.mapLibreMap.style!!.getLayer("kiinteistojaotus-layer")!!.visibility.value)
    }
}
