/*
 * This is the last resort after the style retries in setupMapLoadStyle are used up: the base style
 * alone, with no overlays loaded.
 */
package com.example.WeatherRadar

import android.util.Log
import org.maplibre.android.maps.Style

/** Shows the plain base style, with no radar, when the map or its data could not load. */
fun MainActivity.setupFallbackMap() {
    binding.mapView.getMapAsync { map ->
        mapLibreMap = map
        map.setStyle(Style.Builder().fromJson(baseStyleJson())) {
            // The lists may still hold objects from the style that failed. Clearing them stops
            // later removals from touching the wrong style.
            clearOverlayLists()
            // The map is marked ready, so code that checks isMapInitialized works on this plain
            // map.
            isMapInitialized = true
            Log.d("MainActivity", "Fallback map shown")
        }
    }
}
