/*
 * Takes latitude and longitude from broadcast intents and stores them as the activity's last
 * location. Then, on the main thread, it redraws the marker and the lightning display, and runs
 * the marker update once more after 500 ms if the map is not yet ready.
 */
package com.example.WeatherRadar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng

class LocationUpdateReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        // These defaults mark a missing extra and are rejected below
        val latitude = intent.getDoubleExtra("latitude", 64.2)
        val longitude = intent.getDoubleExtra("longitude", 25.9)
        // Rejection needs both values to equal their defaults, so an intent carrying only one of
        // the two extras still passes.
        if (latitude == 64.2 && longitude == 25.9) {
            Log.w("MainActivity", "Received invalid location update: lat=$latitude, lon=$longitude")
            return
        }
        val latLng = LatLng(latitude, longitude)
        activity.lastLocation = latLng
        Log.d("MainActivity", "Received location update: lat=$latitude, lon=$longitude")
        // onReceive returns at once, and the UI updates run later on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            activity.updateLocationMarker()
            activity.updateLightningDisplay()
            // Reaching this check means the marker and lightning updates above have already run,
            // so this branch only logs.
            if (activity.mapLibreMap != null && activity.isMapInitialized) {
                Log.d("MainActivity", "Triggered map repaint after location update")
            } else {
                Log.w("MainActivity", "Map not initialized, scheduling retry for marker update")
                // There is a single retry: the marker update runs again after 500 ms without
                // checking whether the map is ready by then.
                delay(500) // Wait for map initialization
                activity.updateLocationMarker()
            }
        }
    }
}
