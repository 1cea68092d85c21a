/*
 * Replaces any earlier satellite frames with one raster layer per timestamp of the chosen EUMETSAT
 * WMS layer. The frames are built through the same addFrameLayers path as radar frames, so they
 * sit in the same place in the stack. The borders layer is then lifted back on top. The linked map
 * keeps the chooser's entries in insertion order.
 */
package com.example.WeatherRadar

import android.view.View

/** The EUMETSAT layers the satellite chooser offers, with their names in the menu. */
internal val satelliteLayerTitles = linkedMapOf(
    "msg_fes:rgb_eview" to "Satelliitti: eView (RGB)",
    "msg_fes:ir108" to "Satelliitti: infrapuna 10,8 µm",
)

/**
 * Shows the EUMETSAT layer's frames, one satellite-layer-N each, only selectedIndex at wmsOpacity;
 * the radar legends don't apply, so the legend is hidden.
 */
suspend fun MainActivity.addSatelliteLayer(layer: String, timestamps: List<String>, selectedIndex: Int) {
    val style = mapLibreMap.style ?: return
    // Old layers go before their sources, since a style rejects removing a source that a layer
    // still uses.
    satelliteLayers.forEach { style.removeLayer(it) }
    satelliteSources.forEach { style.removeSource(it) }
    satelliteLayers.clear()
    satelliteSources.clear()
    satelliteSourceUrls.clear()
    // The returned tile URLs are kept in frame order, one per timestamp index.
    satelliteSourceUrls += addFrameLayers(style, "satellite", timestamps, selectedIndex, satelliteSources, satelliteLayers) { timestamp ->
        "https://view.eumetsat.int/geoserver/wms?service=WMS&version=1.3.0&request=GetMap&layers=$layer" +
            "&styles=&format=image/png&transparent=true&width=256&height=256&crs=EPSG:3857&bbox={bbox-epsg-3857}&TIME=$timestamp"
    }
    ensureBordersLayerOnTop()
    // This hides the legend only; loadRadarLayer later sets a new legend image.
    binding.legendImageView.visibility = View.GONE
}
