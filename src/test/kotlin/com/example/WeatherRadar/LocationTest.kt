/*
 * Covers the GPS position marker, LocationService, the locate button and the saved custom
 * location. Robolectric's shadows of the application and LocationManager grant permissions and
 * feed location fixes. Markers are read back from the "location-source" features by their icon
 * property: "ic_myposition" for GPS and "ic_customloc" for the custom location. The
 * custom-location test launches the app three times in one application, so the preferences the
 * first activity saves are what the later ones start from.
 */
package com.example.WeatherRadar

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J14, J15: GPS, the location service, the locate button and the custom location. */
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * launchApp waits until some layer has loaded, so a single composite layer is served even
     * though these tests only use the location controls.
     */
    private val server = startStandIn("""{"wms": {"openwms.fmi.fi": [{"name": "Radar:suomi_dbz_eureffin", "stepMinutes": 5, "areas": []}]}}""")
    private val app = RuntimeEnvironment.getApplication()
    private val locations = app.getSystemService(LocationManager::class.java)

    @After
    fun stop() = server.shutdown()

    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        time = System.currentTimeMillis()
    }

    /** The markers drawn with this icon. */
    private fun MainActivity.markers(icon: String) = mapLibreMap.style!!.getSourceAs<GeoJsonSource>("location-source")!!
        .querySourceFeatures(null).filter { it.getStringProperty("icon") == icon }
        .map { (it.geometry() as Point).let { p -> LatLng(p.latitude(), p.longitude()) } }

    private fun assertNear(expected: LatLng, actual: LatLng?) {
        // The tolerance of 1e-4 degrees, about 11 m of latitude, absorbs the rounding of a point
        // taken through the screen projection and stored as a Float preference. A null actual
        // fails on the !!.
        assertEquals(expected.latitude, actual!!.latitude, 1e-4)
        assertEquals(expected.longitude, actual.longitude, 1e-4)
    }

    @Test
    fun gpsToggleShowsThePositionAndTheLocationServiceMovesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The last known fix is what the toggle shows at once, before any location request has
        // been answered.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(61.5, 23.8))
        val activity = launchApp().get()
        activity.binding.gpsToggle.performClick()
        runLooperUntil { activity.isGpsEnabled }
        assertEquals(listOf(LatLng(61.5, 23.8)), activity.markers("ic_myposition"))
        // Turning GPS on has started LocationService and created the "LightningAlerts"
        // notification channel.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("LightningAlerts"))

        // Robolectric only records a started service and does not run it, so the test creates one
        // itself. The GPS request that service makes is what simulateLocation answers.
        Robolectric.buildService(LocationService::class.java).create()
        runLooperUntil { shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        shadowOf(locations).simulateLocation(fix(62.0, 25.0))
        runLooperUntil { activity.markers("ic_myposition") == listOf(LatLng(62.0, 25.0)) }
        assertEquals(listOf(LatLng(62.0, 25.0)), activity.markers("ic_myposition"))
    }

    @Test
    fun locateButtonFliesToTheGpsPositionAndBack() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(61.5, 23.8))
        val activity = launchApp().get()
        activity.binding.gpsToggle.performClick()
        runLooperUntil { activity.isGpsEnabled }
        // The camera position before the first click is kept, because the second click must fly
        // back to it.
        val before = activity.mapLibreMap.cameraPosition
        activity.binding.LocateToPositionButton.performClick()
        runLooperUntil { activity.isLocateButtonClicked }
        assertNear(LatLng(61.5, 23.8), activity.mapLibreMap.cameraPosition.target)
        // A delta of 0.0 means the zoom must equal gpsZoomLevel exactly.
        assertEquals(activity.gpsZoomLevel.toDouble(), activity.mapLibreMap.cameraPosition.zoom, 0.0)
        activity.binding.LocateToPositionButton.performClick()
        runLooperUntil { !activity.isLocateButtonClicked }
        assertNear(before.target, activity.mapLibreMap.cameraPosition.target)
    }

    @Test
    fun withoutPermissionTheToggleAsksAndStaysOff() {
        // No permission is granted here, so the toggle can only ask for it.
        val activity = launchApp().get()
        activity.binding.gpsToggle.performClick()
        runLooperUntil { shadowOf(activity).lastRequestedPermission != null }
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertFalse(activity.isGpsEnabled)
        assertFalse(activity.binding.gpsToggle.isChecked)
    }

    @Test
    fun customLocationIsSetMovedAndDeletedAndSurvivesARestart() {
        val activity = launchApp().get()
        activity.binding.setCustomLocationButton.performClick()
        // The set button drops the marker at the camera's target, the centre of the map.
        val centre = activity.mapLibreMap.cameraPosition.target
        assertEquals(listOf(centre), activity.markers("ic_customloc"))
        activity.binding.customLocationToggle.performClick()

        // Tapping the marker opens its popup. After button_move, the next map tap becomes the new
        // place, and the popup is closed once the marker has moved there.
        activity.tapMap(centre)
        activity.clickInPopup(R.id.button_move)
        activity.tapMap(LatLng(63.0, 27.0))
        assertNear(LatLng(63.0, 27.0), activity.markers("ic_customloc").single())
        assertFalse(activity.currentPopup?.isShowing == true)

        // A new activity in the same application reads the location and the toggle's state back
        // from "WeatherRadarPrefs".
        val restarted = launchApp().get()
        assertTrue(restarted.isUseCustomLocation)
        assertNear(LatLng(63.0, 27.0), restarted.customLocationMarker)
        assertNear(LatLng(63.0, 27.0), restarted.markers("ic_customloc").single())
        restarted.tapMap(restarted.customLocationMarker!!)
        restarted.clickInPopup(R.id.button_delete)
        assertTrue(restarted.markers("ic_customloc").isEmpty())
        assertNull(launchApp().get().customLocationMarker)
        // After the delete, the saved latitude reads as the getFloat default of 0.
        assertEquals(0f, app.getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).getFloat("custom_location_lat", 0f))
    }
}
