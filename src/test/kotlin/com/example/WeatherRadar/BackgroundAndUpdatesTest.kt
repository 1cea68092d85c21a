/*
 * Drives MainActivity end to end against a local MockWebServer loaded with JSON that describes
 * layers, strikes, update info and the active flag. Each test serves its data before launching. It
 * then advances the main looper and WorkManager by hand and checks preferences, scheduled work,
 * notifications, started intents and dialogs. Helpers such as launchApp, runDueWork and drag are
 * shared with the other test classes.
 */
package com.example.WeatherRadar

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.job
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J16–J20: lightning notifications, background radar updates, the app update, the kill switch, attributions. */
@RunWith(RobolectricTestRunner::class)
class BackgroundAndUpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null until a test serves data; stop assumes that every test did.
     */
    private var server: MockWebServer? = null

    /**
     * Shutting the old server down first lets a test switch data partway through, as the slider
     * test does.
     */
    private fun serve(data: String) {
        server?.shutdown()
        server = startStandIn(data)
    }

    @After
    fun stop() = server!!.shutdown()

    /**
     * Only delayMinutes varies: the slider test serves 30 first and 0 later, and expects the
     * slider to grow.
     */
    private fun composite(delayMinutes: Int) =
        """{"name": "Radar:suomi_dbz_eureffin", "stepMinutes": 5, "delayMinutes": $delayMinutes, "areas": []}"""

    @Test
    fun aStrikeWithinTheDistanceIsNotifiedAndOneOutsideIsNot() {
        // The first strike is 0.1° north of the custom location and the second is 2.5° north. The
        // peak current and cloud flag of the first shape the expected text.
        serve("""{"wms": {"openwms.fmi.fi": [${composite(0)}]}, "lightning": [
            {"lat": 60.6, "lon": 25.0, "minutesAgo": 1, "peakCurrent": -12.0, "cloud": 0},
            {"lat": 63.0, "lon": 25.0, "minutesAgo": 1, "peakCurrent": 9.0, "cloud": 1}]}""")
        // Granted up front so posting a notification is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A saved custom location makes the distance independent of GPS.
        app.getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).edit().putBoolean("use_custom_location", true)
            .putFloat("custom_location_lat", 60.5f).putFloat("custom_location_lon", 25.0f).apply()
        val activity = launchApp().get()
        activity.binding.notificationToggle.performClick()
        // single() fails unless switching notifications on enqueued exactly one lightning work
        // item.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("lightning_update_check").get().single().state)
        runDueWork("lightning_update_check")
        val notifications = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications }
        // The worker posts asynchronously, so the looper runs until a notification appears.
        runLooperUntil { notifications().isNotEmpty() }
        assertEquals(1, notifications().size)
        // 0.1° of latitude is about 11.1 km and 2.5° about 278 km, so only the nearer strike is
        // reported.
        assertTrue(notifications()[0].extras.getString(Notification.EXTRA_TEXT)!!
            .contains("Etäisyys: 11.1 km - Maasalama (-12.0 kA)")) // 0.1 degrees of latitude north
    }

    @Test
    fun newFramesFoundInTheBackgroundGrowTheSlider() {
        serve("""{"wms": {"openwms.fmi.fi": [${composite(30)}]}}""")
        val activity = launchApp().get()
        val before = activity.binding.timeSlider.max
        // Slider step 2 is stored as update_interval 3.
        drag(activity.binding.updateIntervalSlider, 2)
        assertEquals(3L, app.getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).getLong("update_interval", 0))
        // Setting an interval schedules work tagged WeatherUpdateWorker.
        assertFalse(WorkManager.getInstance(app).getWorkInfosByTag("WeatherUpdateWorker").get().isEmpty())

        // The served data changes before the background run, so that run has more frames to find.
        serve("""{"wms": {"openwms.fmi.fi": [${composite(0)}]}}""")
        runDueWork("weather_update")
        runLooperUntil { activity.binding.timeSlider.max > before }
        // The range still tracks timestamps exactly: max equals size minus 1.
        assertEquals(activity.timestamps.size - 1, activity.binding.timeSlider.max)
        assertTrue(activity.binding.timeSlider.max > before)
    }

    @Test
    fun aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        // versionCode 2 is offered against an installed 1, which the last test reads back as
        // Versio 1.0.
        serve("""{"wms": {"openwms.fmi.fi": [${composite(0)}]}, "update": {"versionCode": 2, "versionName": "2.0"}}""")
        // The device's package installer, which takes the APK.
        val installer = ComponentName("installer", "Installer")
        // Without an activity that takes ACTION_VIEW for APKs over content URIs, the install
        // intent would have no target.
        shadowOf(app.packageManager).addActivityIfNotPresent(installer)
        shadowOf(app.packageManager).addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("content")
            addDataType("application/vnd.android.package-archive")
        })
        val activity = launchApp().get()
        runLooperUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        // The prompt must name the served versionName.
        assertTrue(prompt.findViewById<TextView>(android.R.id.message)!!.text.contains("(2.0)"))
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The download comes first, so the looper runs until the install intent has been started.
        runLooperUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val started = shadowOf(activity).peekNextStartedActivity()
        assertEquals("application/vnd.android.package-archive", started.type)
        // The APK is handed over through the app's FileProvider authority rather than a file path.
        assertEquals("com.example.WeatherRadar.fileprovider", started.data!!.authority)
    }

    @Test
    fun theSameVersionIsNotOffered() {
        // versionCode 1 matches the installed version, so nothing should be offered.
        serve("""{"wms": {"openwms.fmi.fi": [${composite(0)}]}, "update": {"versionCode": 1, "versionName": "1.0"}}""")
        launchApp()
        // The check time is stored even when nothing is offered, which gives the test a point to
        // wait on.
        runLooperUntil { app.getSharedPreferences("UpdatePrefs", Context.MODE_PRIVATE).contains("last_version_check") }
        assertTrue(app.getSharedPreferences("UpdatePrefs", Context.MODE_PRIVATE).contains("last_version_check"))
        // No dialog at all: neither an update prompt nor the switched-off dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aSwitchedOffAppShowsTheBlockingDialogAndOkClosesIt() {
        serve("""{"wms": {"openwms.fmi.fi": [${composite(0)}]}, "appActive": false}""")
        val activity = launchApp().get()
        runLooperUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Back and outside taps can't close the dialog; OK is the only way out, and it finishes
        // the activity.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the work posted by the click run.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSwitchedOnAppOpensWithoutTheDialogAndShowsItsVersionAndSources() {
        serve("""{"wms": {"openwms.fmi.fi": [${composite(0)}]}, "appActive": true}""")
        val activity = launchApp().get()
        // The start's checks have ended when only the auto refresh loop is left in the activity's scope.
        runLooperUntil { activity.lifecycleScope.coroutineContext.job.children.count() == 1 }
        assertEquals(1, activity.lifecycleScope.coroutineContext.job.children.count())
        assertNull(ShadowDialog.getLatestDialog())
        // The version text must read the installed version name.
        assertEquals("Versio 1.0", activity.binding.VersionText.text.toString())
        activity.binding.attributionsButton.performClick()
        // The latest dialog here is the attributions dialog opened by the click.
        val sources = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.attributionText).text.toString()
        // All three source credits must appear.
        assertTrue(sources.contains("Ilmatieteen laitos") && sources.contains("EUMETSAT") && sources.contains("OpenStreetMap"))
    }
}
