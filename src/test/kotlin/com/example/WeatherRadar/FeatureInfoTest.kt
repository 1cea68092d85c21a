/*
 * Taps the map at a served rain area and compares the popup text for the composite and for each
 * Kuopio product. popupAfterTap clears currentPopup, taps, and waits until a fresh popup shows,
 * then reads its popup_text.
 */
package com.example.WeatherRadar

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner

/** J13: the value under a tap, on the composite and on each single-radar product. */
@RunWith(RobolectricTestRunner::class)
class FeatureInfoTest {
    /**
     * Each layer holds one 40 km circle of a fixed value at 62.5 N 28.5 E; points outside it have
     * no data.
     */
    private fun layer(name: String, value: Double) =
        """{"name": "Radar:$name", "stepMinutes": 5, "areas": [{"lat": 62.5, "lon": 28.5, "radiusKm": 40, "value": $value}]}"""

    /**
     * A field initializer, so each test gets its own new server before launching.
     */
    private val server = startStandIn("""{"wms": {"openwms.fmi.fi": [${layer("suomi_dbz_eureffin", 33.5)},
        ${layer("kuopio_etop_20", 6.5)}, ${layer("kuopio_hclass", 3.0)}, ${layer("kuopio_vrad", -8.5)}]}}""")
    private val rain = LatLng(62.5, 28.5)

    @After
    fun stop() = server.shutdown()

    private fun MainActivity.popupAfterTap(point: LatLng): String {
        // Cleared so the wait below sees only the popup from this tap.
        currentPopup = null
        tapMap(point)
        runLooperUntil { currentPopup?.isShowing == true }
        return currentPopup!!.contentView.findViewById<TextView>(R.id.popup_text).text.toString()
    }

    @Test
    fun compositeTapShowsItsValueAndTheClosestRadarsEchoTop() {
        val activity = launchApp().get()
        // A composite tap also reports the nearest radar's echo top, here Kuopio's 6.5 km.
        assertEquals("Tutkaheijastuvuus: 33.5 dBZ\nKaikujen huippukorkeus (Kuopio): 6.5 km", activity.popupAfterTap(rain))
    }

    @Test
    fun tapOnEachSingleRadarProductShowsItsValue() {
        val activity = launchApp().get()
        // chooseProduct switches to a single product, so the following tap reads only that
        // product's value.
        activity.chooseProduct("Kuopio", R.id.menu_item_etop)
        assertEquals("Kaikujen huippukorkeus: 6.5 km", activity.popupAfterTap(rain))
        activity.chooseProduct("Kuopio", R.id.menu_item_hclass)
        assertEquals("Hydrometeoriluokka: 3", activity.popupAfterTap(rain))
        activity.chooseProduct("Kuopio", R.id.menu_item_vrad)
        // The Kuopio radar, at 62.8626 N 27.3815 E, is 69.9 km from the rain.
        assertEquals("Radiaalinopeus: -8.5 m/s\nEtäisyys tutkasta: 69.9 km\nKorotuskulma: 0.4°", activity.popupAfterTap(rain))
    }

    @Test
    fun tapWhereTheDataHasNoValueSaysSo() {
        val activity = launchApp().get()
        // 60 N 22 E lies outside every circle, so both lines report no data; the nearest radar
        // there is Vihti.
        assertEquals("Ei dataa tässä kohdassa\nKaikujen huippukorkeus (Vihti): ei dataa", activity.popupAfterTap(LatLng(60.0, 22.0)))
    }
}
