/*
 * Shared helpers for the Robolectric tests. startApp and launchApp build MainActivity on a fresh
 * WorkManager and a connected network. runLooperUntil and onMain advance Robolectric's paused main
 * looper while background work runs on real threads. The remaining functions imitate a user's
 * drags, taps, popup clicks and menu choices. runDueWork makes the app's scheduled work run at
 * once. startStandIn starts the MockWebServer at a moment that keeps the minute-based frames
 * steady through a test.
 */
package com.example.WeatherRadar

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.example.WeatherRadar.network.startNetworkStandIn
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import okhttp3.mockwebserver.MockWebServer
import org.maplibre.android.geometry.LatLng
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu

/** Turns the main looper, with the clock, until the condition holds (at most 30 s). */
fun runLooperUntil(condition: () -> Boolean) {
    // The deadline is on the wall clock, not the looper's. After 30 real seconds the loop returns
    // without failing, so a timeout shows up in the assertions that follow each call.
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        // Each round moves the looper's clock 10 ms and runs the tasks that became due. The 2 ms
        // sleep gives real threads, such as network calls, time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}

/** Runs a block on the main thread as the app does, turning the main looper until it ends (at most 30 s). */
@Suppress("OPT_IN_USAGE")
fun <T> onMain(block: suspend () -> T): T {
    // Dispatchers.Main is Robolectric's main looper, so the block only advances while
    // runLooperUntil turns that looper.
    val result = GlobalScope.async(Dispatchers.Main) { block() }
    runLooperUntil { result.isCompleted }
    // If the block threw, getCompleted rethrows that exception. If the block did not finish within
    // 30 s, getCompleted throws IllegalStateException.
    @Suppress("EXPERIMENTAL_API_USAGE")
    return result.getCompleted()
}

/**
 * Starts MainActivity as Android would, on a device with a network: WorkManager is started first,
 * as the platform's start-up provider does (a new one for each test's application).
 */
fun startApp(): ActivityController<MainActivity> {
    // The device's network is up and validated, as WorkManager's network constraint asks.
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
    // The previous test's WorkManager stops its work and is forgotten, so that this application gets its own.
    WorkManagerImpl.getInstance()?.cancelAllWork()?.result?.get()
    // The old instance was reached through getInstance to cancel its work. Clearing the delegate
    // and, by reflection, sDefaultInstance lets initialize below make a new instance bound to this
    // test's application.
    WorkManagerImpl.setDelegate(null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
    // setup() runs create, start, postCreate, resume and visible, in the order a launch does.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Starts MainActivity and turns the looper until its first load is done. */
fun launchApp(): ActivityController<MainActivity> = startApp().also {
    val activity = it.get()
    // The first load counts as done when the map is ready, the progress indicator is gone and any
    // of the three layer lists has a layer, whichever mode was restored.
    runLooperUntil {
        activity.isMapInitialized && activity.binding.loadingProgress.visibility != View.VISIBLE &&
            (activity.wmsLayers + activity.radarLayers + activity.satelliteLayers).isNotEmpty()
    }
}

/**
 * Does the host's part for the passing time: the app's enqueued work of this unique name or tag is
 * made due (WorkManager keeps its own clock) and scheduled again, which runs it.
 */
fun runDueWork(nameOrTag: String) {
    val workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication())!!
    // Work found both by its unique name and by its tag appears twice in the list and is simply
    // updated twice.
    val enqueued = (workManager.getWorkInfosForUniqueWork(nameOrTag).get() + workManager.getWorkInfosByTag(nameOrTag).get())
        .filter { it.state == WorkInfo.State.ENQUEUED }
    // The work database is not to be used from the main thread.
    Thread {
        // A last enqueue time of 1 ms after the epoch puts any delay counted from it long in the
        // past, so rescheduleEligibleWork finds the work due and runs it.
        enqueued.forEach { workManager.workDatabase.workSpecDao().setLastEnqueuedTime(it.id.toString(), 1L) }
        workManager.rescheduleEligibleWork()
    }.apply { start() }.join()
}

/** A user's drag of the seek bar to progress. */
fun drag(seekBar: SeekBar, progress: Int) {
    val listener = shadowOf(seekBar).onSeekBarChangeListener
    listener.onStartTrackingTouch(seekBar)
    seekBar.progress = progress
    // The calls follow a user's drag: start tracking, the new progress with fromUser true, then
    // stop tracking. One second of looper time then runs whatever the listener posted.
    listener.onProgressChanged(seekBar, progress, true)
    listener.onStopTrackingTouch(seekBar)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** A finger on the map at the point, lifted after holdMs (a long press from 500 ms). */
fun MainActivity.tapMap(point: LatLng, holdMs: Long = 0) {
    // The map's projection gives the screen pixel where the point is drawn, so the touch depends
    // on the current camera.
    val screen = mapLibreMap.projection.toScreenLocation(point)
    val down = SystemClock.uptimeMillis()
    binding.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screen.x, screen.y, 0))
    // Both events share the down time, and the up event's time is holdMs later. No looper time
    // passes between the two dispatches.
    binding.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMs, MotionEvent.ACTION_UP, screen.x, screen.y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** Clicks a view of the popup that is open now. */
fun MainActivity.clickInPopup(id: Int) {
    // Fails with a NullPointerException when no popup is open.
    currentPopup!!.contentView.findViewById<View>(id).performClick()
}

/** Chooses a radar's product from the menu of its marker. */
fun MainActivity.chooseProduct(radar: String, item: Int) {
    tapMap(getRadarCoordinates(radar)!!)
    clickInPopup(item)
    // Returns once the radar switch has ended, so the caller sees the new product's layers.
    runLooperUntil { !isSwitchingRadar }
}

/** Opens the button's popup menu and chooses the item with this title. */
fun chooseFromMenu(button: View, title: String) {
    button.performClick()
    val menu = ShadowPopupMenu.getLatestPopupMenu()
    // The title must match exactly, and first throws NoSuchElementException when no item has it.
    // The item goes straight to the menu's listener, as a tap on it would.
    shadowOf(menu).onMenuItemClickListener.onMenuItemClick((0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == title })
}

/**
 * Starts the network stand-in with the test's data, not within 20 s of the end of a minute (frames,
 * their delays and ranges are whole minutes), so the frames a test expects stay the ones the
 * stand-in serves and the app keeps while the test runs.
 */
fun startStandIn(data: String): MockWebServer {
    val intoMinute = Instant.now().epochSecond % 60
    // At 45 s into a minute the sleep is 61 - 45 = 16 s, so the server starts 1 s into the next
    // minute. From 0 to 39 s it starts at once.
    if (intoMinute >= 40) Thread.sleep((61 - intoMinute) * 1000)
    return startNetworkStandIn(data)
}
