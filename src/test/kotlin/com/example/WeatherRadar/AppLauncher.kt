/*
 * Runs the whole app headless under Robolectric with native graphics and reports its first screen
 * as text and as a PNG. launch feeds in sample data, waits on the main looper for the first load,
 * then prints the view tree and the visible map layers. dump walks the views depth-first and
 * prints one line per visible view.
 */
package com.example.WeatherRadar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import com.example.WeatherRadar.network.startNetworkStandIn
import org.junit.Test
import org.maplibre.android.style.layers.RasterLayer
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The start (`mvn -q test -Dtest=AppLauncher`, see README). The host's part: start the network stand-in with
 * the sample data, launch MainActivity, let the main looper run, print the screen and save a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        // Started before the activity, so its first requests find the sample data.
        startNetworkStandIn(File("stubs/network/sample-data.json").readText())
        val activity = startApp().get()
        // The first load is done when the loading indicator has gone and the frame's time shows.
        runLooperUntil { activity.binding.loadingProgress.visibility != View.VISIBLE && activity.binding.timeLabel.text.isNotEmpty() }
        // One more second of looper time lets delayed main-thread work, such as a 150 ms frame
        // fade, finish before the dump.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        println("=== ${activity.javaClass.simpleName} ===")
        dump(activity.window.decorView, 0)
        // The map stand-in draws nothing, so what the map shows is printed from its style.
        activity.mapLibreMap.style?.layers?.filter { it.visibility.value != "none" }?.forEach { layer ->
            val opacity = (layer as? RasterLayer)?.rasterOpacity?.value
            // Layers at opacity 0 are hidden frames and are skipped. Non-raster layers have null
            // opacity and print without a value.
            if (opacity != 0f) println("  map layer ${layer.id}" + (opacity?.let { " opacity $it" } ?: ""))
        }
        val root = activity.window.decorView
        // Needs laid-out views, because a root with width or height 0 would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // target is created if missing, and the PNG is overwritten on each run.
        File("target").mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png (${root.width}x${root.height})")
    }

    private fun dump(v: View, depth: Int) {
        // A hidden view and its whole subtree are left out.
        if (v.visibility != View.VISIBLE) return
        // Only views with an id get a name; runCatching covers ids that have no resource entry.
        val id = if (v.id != View.NO_ID) runCatching { " #" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        // CompoundButton is tested before TextView, which it extends, so switches print [x] or [ ]
        // with their text.
        val state = when (v) {
            is CompoundButton -> " [" + (if (v.isChecked) "x" else " ") + "] \"${v.text}\""
            is TextView -> if (v.text.isNullOrEmpty()) "" else " \"${v.text}\""
            is ProgressBar -> " ${v.progress}/${v.max}"
            else -> ""
        } + if (!v.isEnabled) " (disabled)" else ""
        println("  ".repeat(depth) + v.javaClass.simpleName + id + state)
        // Each level of depth indents two more spaces.
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}
