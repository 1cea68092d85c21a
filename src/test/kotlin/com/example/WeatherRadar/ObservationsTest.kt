package com.example.WeatherRadar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner

/** J9: station observations of each type, and off. */
@RunWith(RobolectricTestRunner::class)
class ObservationsTest {
    private val server = startStandIn("""{"wms": {"openwms.fmi.fi": [{"name": "Radar:suomi_dbz_eureffin", "stepMinutes": 5, "areas": []}]},
      "stations": [
        {"fmisid": "1001", "name": "Asema A", "lat": 60.5, "lon": 25.5, "values": {"t2m": -4.5, "wg_10min": 12.0, "wd_10min": 270, "p_sea": 1001.5}},
        {"fmisid": "1002", "name": "Asema B", "lat": 63.5, "lon": 27.5, "minutesSinceNewest": 20,
         "values": {"t2m": 2.0, "wg_10min": 3.5, "wd_10min": 90, "p_sea": 1012.0}}]}""")

    @After
    fun stop() = server.shutdown()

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
        fun shown() = style().getSourceAs<GeoJsonSource>("observation-source")?.querySourceFeatures(null).orEmpty()
            .associate { it.getStringProperty("stationId") to it.getNumberProperty("value").toFloat() }
        expected.forEach { (title, values) ->
            choose(title)
            runLooperUntil { shown() == values }
            assertEquals(values, shown())
            assertEquals("visible", style().getLayer("observation-icon-layer")!!.visibility.value)
        }
        choose("Ei havaintoja")
        assertEquals("none", style().getLayer("observation-icon-layer")!!.visibility.value)
    }
}
