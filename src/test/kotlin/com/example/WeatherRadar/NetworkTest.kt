package com.example.WeatherRadar

import java.time.Instant
import java.time.temporal.ChronoUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner

/** The app's fetchers against the network stand-in, with this test's data. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val data = """{
      "wms": {"openwms.fmi.fi": [{"name": "Radar:suomi_dbz_eureffin", "stepMinutes": 5, "historyHours": 3, "delayMinutes": 0,
        "areas": [{"lat": 61.0, "lon": 25.0, "radiusKm": 20, "value": 33.5}]}]},
      "lightning": [
        {"lat": 61.2, "lon": 25.3, "minutesAgo": 10, "peakCurrent": -21.5, "cloud": 0, "multiplicity": 2},
        {"lat": 62.0, "lon": 26.0, "minutesAgo": 90, "peakCurrent": 5.0, "cloud": 1}],
      "stations": [
        {"fmisid": "1001", "name": "Asema A", "lat": 60.5, "lon": 25.5, "values": {"t2m": -4.5}},
        {"fmisid": "1002", "name": "Asema B", "lat": 63.5, "lon": 27.5, "values": {"t2m": 2.0}}]
    }"""
    private val server: MockWebServer = startStandIn(data)
    private val activity = startApp().get()

    @After
    fun stop() = server.shutdown()

    @Test
    fun radarFramesAreThoseOfTheChosenRange() = onMain {
        val now = Instant.now()
        val newest = Instant.ofEpochSecond(now.epochSecond / 300 * 300)
        val expected = (11 downTo 0).map { newest.minus(5L * it, ChronoUnit.MINUTES) }
            .filter { it >= now.minus(60, ChronoUnit.MINUTES) }.map { it.toString() }
        assertEquals(expected, activity.fetchWmsTimestamps("suomi_dbz_eureffin"))
    }

    @Test
    fun lightningGivesTheStrikesOfTheWindow() = onMain {
        val strikes = activity.fetchLightningData(Instant.now()).features()!!
        assertEquals(1, strikes.size)
        assertEquals(61.2, (strikes[0].geometry() as Point).latitude(), 1e-9)
        assertEquals(-21.5, strikes[0].getNumberProperty("peak_current").toDouble(), 1e-9)
        assertEquals(2, strikes[0].getNumberProperty("multiplicity").toInt())
    }

    @Test
    fun observationsGiveTheStations() = onMain {
        val byStation = activity.fetchFmiObservations(1).groupBy { it.fmisid }
        assertEquals(setOf("1001", "1002"), byStation.keys)
        assertEquals("Asema A", byStation["1001"]!!.first().name)
        assertEquals(-4.5, byStation["1001"]!!.first().temperature!!, 1e-9)
    }

    @Test
    fun featureInfoGivesThePointsValue() {
        runLooperUntil { activity.wmsLayers.isNotEmpty() }
        onMain { featureInfo() }
    }

    private suspend fun featureInfo() {
        activity.timestamps = activity.fetchWmsTimestamps("suomi_dbz_eureffin")
        activity.selectedTimeIndex = activity.timestamps.size - 1
        val inside = activity.fetchEureffinFeatureInfo(LatLng(61.05, 25.05))
        val outside = activity.fetchEureffinFeatureInfo(LatLng(64.0, 25.0))
        assertEquals(33.5, inside.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getDouble("GRAY_INDEX"), 1e-9)
        assertEquals(0, outside.getJSONArray("features").length())
    }
}
