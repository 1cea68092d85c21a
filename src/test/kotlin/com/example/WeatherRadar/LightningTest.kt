/*
 * Checks the lightning overlay against a MockWebServer that serves one composite layer and four
 * strikes timed from the newest composite frame. Each test goes through startWithLightning, which
 * saves a custom location, launches the app, turns lightning on and waits for the first strike
 * text. The test then reads the "lightning-source" features, the "lightning-layer" and the
 * lightningDisplay text, or taps a strike to open its popup. The strike ages are fixed when the
 * class is built, so the served data and the expectations share one frame.
 */
package com.example.WeatherRadar

import android.content.Context
import android.view.View
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J10–J12: live strikes and the lightning text, a range button, a strike's popup. */
@RunWith(RobolectricTestRunner::class)
class LightningTest {
    /** The newest composite frame (2 minutes old at least), and strikes placed relative to it (seconds after it). */
    private val frame = Instant.ofEpochSecond((Instant.now().epochSecond - 120) / 300 * 300)
    /**
     * minutesAgo is the strike's age, in fractional minutes, at the moment this string is built.
     * With the frame 300 s back, a strike 30 s after it gets 270 / 60 = 4.5. A negative
     * secondsAfterFrame places the strike before the frame.
     */
    private fun strike(secondsAfterFrame: Long, lat: Double, lon: Double, peak: Double, cloud: Int) =
        """{"lat": $lat, "lon": $lon, "minutesAgo": ${(Instant.now().epochSecond - frame.epochSecond - secondsAfterFrame) / 60.0}, "peakCurrent": $peak, "cloud": $cloud}"""

    /**
     * Two strikes fall in the newest frame, one falls 20 minutes before it and one 150 minutes
     * before it, so the last is outside the hour but inside 4 hours. One of the three strikes
     * within the hour has cloud 1, and two of all four do.
     */
    private val server = startStandIn("""{"wms": {"openwms.fmi.fi": [{"name": "Radar:suomi_dbz_eureffin", "stepMinutes": 5,
        "historyHours": 10, "delayMinutes": 2, "areas": []}]}, "lightning": [${strike(30, 61.0, 25.0, -20.0, 0)}, ${strike(60, 61.5, 26.5, 8.0, 1)},
        ${strike(-1200, 62.0, 26.0, -5.0, 0)}, ${strike(-9000, 62.5, 27.0, 3.0, 1)}]}""")

    @After
    fun stop() = server.shutdown()

    private fun startWithLightning(): MainActivity {
        // The location is saved before launchApp, so the activity starts with it. The distances in
        // the texts are measured from 60.5 N, 25.0 E.
        RuntimeEnvironment.getApplication().getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("use_custom_location", true).putFloat("custom_location_lat", 60.5f).putFloat("custom_location_lon", 25.0f).apply()
        val activity = launchApp().get()
        activity.binding.lightningToggle.performClick()
        // The text is written again once the strikes fetched at the start have arrived.
        runLooperUntil { activity.binding.lightningDisplay.text.startsWith("3 iskua") }
        return activity
    }

    @Test
    fun liveStrikesOfTheNewestFrameAndTheLightningText() {
        val activity = startWithLightning()
        val source = activity.mapLibreMap.style!!.getSourceAs<GeoJsonSource>("lightning-source")!!
        // The source holds only the newest frame's two strikes, in the order served, not all three
        // strikes of the hour.
        assertEquals(listOf(-20.0, 8.0), source.querySourceFeatures(null).map { it.getNumberProperty("peak_current").toDouble() })
        assertEquals("visible", activity.mapLibreMap.style!!.getLayer("lightning-layer")!!.visibility.value)
        val text = activity.binding.lightningDisplay.text.toString()
        // Of the three strikes within 60 minutes, one has cloud 1, giving 33%. Of the two in the
        // newest 5 minutes, one has it, giving 50%.
        assertTrue(text, text.startsWith("3 iskua / 60 min / 33% pilvisalamoita\n2 iskua / 5min / 50% pilvisalamoita (kaikki)\n"))
        // The strike at 61.0 N is half a degree of latitude, 55.6 km, north of the custom location.
        assertTrue(text, text.contains("Lähin (Muk.): 55.6 km - Maasalama (-20.0 kA, "))
    }

    @Test
    fun rangeButtonShowsAllStrikesOfThoseHoursByAge() {
        val activity = startWithLightning()
        activity.binding.lightning4hButton.performClick()
        runLooperUntil { activity.binding.showAllLightningLabel.visibility == View.VISIBLE }
        assertTrue(activity.binding.lightningDisplay.text.toString(), activity.binding.lightningDisplay.text.startsWith("4 iskua / 4 h / 50% pilvisalamoita"))
        val layer = activity.mapLibreMap.style!!.getLayerAs<SymbolLayer>("lightning-layer")!!
        // A "get" expression reads a property of each feature, so the icon comes from the strike
        // itself and is not one image fixed for the whole layer.
        assertEquals("get", (layer.iconImage.value as Expression).operator)
        val bands = activity.mapLibreMap.style!!.getSourceAs<GeoJsonSource>("lightning-source")!!.querySourceFeatures(null)
            .map { it.getStringProperty("age_band") }
        // The newest frame's two strikes come first, in the youngest band. The strike 150 minutes
        // back comes last, in band 6.
        assertEquals(listOf("lightning-band-0", "lightning-band-0"), bands.take(2))
        assertEquals("lightning-band-6", bands.last())
    }

    @Test
    fun aRangeChosenWhileLightningIsOffBringsItsStrikesWhenItIsOn() {
        val activity = startWithLightning()
        activity.binding.lightningToggle.performClick()
        // Range progress 2 is the 4-hour range, whose frames reach back 245 minutes. The wait for
        // more than 12 timestamps lets those frames load while lightning is still off.
        drag(activity.binding.timeRangeSlider, 2)
        runLooperUntil { activity.timestamps.size > 12 && activity.binding.loadingProgress.visibility == View.GONE }
        // The app loads lightning at most once in 2 s of the device's clock.
        Thread.sleep(2_100)
        activity.binding.lightningToggle.performClick()
        runLooperUntil { activity.binding.lightningDisplay.text.startsWith("4 iskua") }
        assertTrue(activity.binding.lightningDisplay.text.toString(), activity.binding.lightningDisplay.text.startsWith("4 iskua / 245 min / 50% pilvisalamoita"))
    }

    @Test
    fun tapOnAStrikeShowsItsPopup() {
        val activity = startWithLightning()
        activity.tapMap(LatLng(61.0, 25.0))
        val popup = activity.currentPopup!!.contentView
        assertEquals("Maasalama", popup.findViewById<android.widget.TextView>(R.id.radar_name).text.toString())
        assertEquals("Huippuvirta: -20.0 kA\nEtäisyys (Muk.): 55.6 km",
            popup.findViewById<android.widget.TextView>(R.id.popup_text).text.toString())
        // Only hours and minutes are compared. The strike lies 30 s into its minute, so a shown
        // time that drifts from it by less than 30 s still matches.
        assertEquals(localTime(frame.epochSecond + 30).take(5), popup.findViewById<android.widget.TextView>(R.id.local_timestamp).text.take(5))
    }

    private fun localTime(epochSecond: Long) =
        Instant.ofEpochSecond(epochSecond).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss"))
}
