/*
 * Checks the station observation icons against a MockWebServer serving three stations with four
 * readings each. The second and third stations' newest readings are 10 and 30 minutes older than
 * the first's. Each menu title chooses one reading type, and the test compares the
 * "observation-source" features, station id to value, with the served readings. "Ei havaintoja"
 * hides the icon layer. The second test swaps the server for one without readings and checks that
 * the earlier values stay.
 */
package com.example.WeatherRadar

import com.example.WeatherRadar.network.startNetworkStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner

/** J9: station observations of each type, and off. */
@RunWith(RobolectricTestRunner::class)
class ObservationsTest {
    /**
     * A var, so the second test can replace it. stop() shuts down whichever server is current at
     * the end.
     */
    private var server = startStandIn("""{"wms": {"openwms.fmi.fi": [{"name": "Radar:suomi_dbz_eureffin", "stepMinutes": 5, "areas": []}]},
      "stations": [
        {"fmisid": "1001", "name": "Asema A", "lat": 60.5, "lon": 25.5, "values": {"t2m": -4.5, "wg_10min": 12.0, "wd_10min": 270, "p_sea": 1001.5}},
        {"fmisid": "1002", "name": "Asema B", "lat": 63.5, "lon": 27.5, "minutesSinceNewest": 10,
         "values": {"t2m": 2.0, "wg_10min": 3.5, "wd_10min": 90, "p_sea": 1012.0}},
        {"fmisid": "1003", "name": "Asema C", "lat": 62.0, "lon": 24.0, "minutesSinceNewest": 30,
         "values": {"t2m": 9.0, "wg_10min": 9.0, "wd_10min": 9, "p_sea": 999.0}}]}""")

    @After
    fun stop() = server.shutdown()

    /** The value of each station that shows an icon, by its id. */
    private fun MainActivity.shownStations() = mapLibreMap.style!!.getSourceAs<GeoJsonSource>("observation-source")?.querySourceFeatures(null).orEmpty()
        .associate { it.getStringProperty("stationId") to it.getNumberProperty("value").toFloat() }

    /** Station C's newest reading is 30 minutes old, too old for the newest time, so it shows no icon. */
    @Test
    fun eachTypeShowsOneIconPerStationWithItsValueAndOffHidesThem() {
        val activity = launchApp().get()
        fun choose(title: String) = chooseFromMenu(activity.binding.observationsSelectorButton, title)
        val expected = mapOf(
            "Lämpötila" to mapOf("1001" to -4.5f, "1002" to 2.0f),
            "Ilmanpaine" to mapOf("1001" to 1001.5f, "1002" to 1012.0f),
            "Tuulen suunta" to mapOf("1001" to 270f, "1002" to 90f),
            "Tuulenpuuskat" to mapOf("1001" to 12.0f, "1002" to 3.5f),
        )
        val style = { activity.mapLibreMap.style!! }
        expected.forEach { (title, values) ->
            choose(title)
            // Station B, 10 minutes behind the newest, is still expected. Only C, 30 minutes
            // behind, is left out.
            runLooperUntil { activity.shownStations() == values }
            assertEquals(values, activity.shownStations())
            assertEquals("visible", style().getLayer("observation-icon-layer")!!.visibility.value)
        }
        choose("Ei havaintoja")
        assertEquals("none", style().getLayer("observation-icon-layer")!!.visibility.value)
    }

    @Test
    fun aFailedFetchKeepsTheStationsItHad() {
        val activity = launchApp().get()
        chooseFromMenu(activity.binding.observationsSelectorButton, "Lämpötila")
        runLooperUntil { activity.shownStations().isNotEmpty() }
        // The observation service now answers with an error; a new range makes the next choice fetch again.
        server.shutdown()
        // startNetworkStandIn is called directly, without startStandIn's wait near the end of a
        // minute. In this data station 1001 has no values.
        server = startNetworkStandIn("""{"wms": {"openwms.fmi.fi": [{"name": "Radar:suomi_dbz_eureffin", "stepMinutes": 5, "areas": []}]},
            "stations": [{"fmisid": "1001"}]}""")
        // Changing the range to progress 1 makes the next choice fetch again, this time from the
        // new server.
        drag(activity.binding.timeRangeSlider, 1)
        chooseFromMenu(activity.binding.observationsSelectorButton, "Ilmanpaine")
        runLooperUntil { activity.shownStations()["1001"] == 1001.5f }
        // Both pressures are the first server's, which the new server does not serve, so they come
        // from the stations kept through the failed fetch.
        assertEquals(mapOf("1001" to 1001.5f, "1002" to 1012.0f), activity.shownStations())
    }
}
