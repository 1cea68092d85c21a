package com.example.WeatherRadar

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

/** Turns the main looper, with the clock, until the condition holds (at most 30 s). */
fun runLooperUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}

/** Runs a block on the main thread as the app does, turning the main looper until it ends (at most 30 s). */
@Suppress("OPT_IN_USAGE")
fun <T> onMain(block: suspend () -> T): T {
    val result = GlobalScope.async(Dispatchers.Main) { block() }
    runLooperUntil { result.isCompleted }
    @Suppress("EXPERIMENTAL_API_USAGE")
    return result.getCompleted()
}
