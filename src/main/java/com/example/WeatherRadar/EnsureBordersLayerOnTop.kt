/*
 * Keeps the labels raster above every overlay by removing its layer and adding it again as the
 * topmost layer.
 */
package com.example.WeatherRadar

/** Moves the borders layer back to the top, so radar frames added later do not cover it. */
fun MainActivity.ensureBordersLayerOnTop() {
    val style = mapLibreMap.style ?: return
    style.getLayer("borders-layer")?.let {
        style.removeLayer(it)
        style.addLayer(it)
    }
}
