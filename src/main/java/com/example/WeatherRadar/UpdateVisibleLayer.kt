/*
 * Cross-fades the animation frames of whichever overlay is active. Every frame is a raster layer
 * named by a prefix plus an index, so activeFrameLayers picks the family and the index picks the
 * layer. LayerCleanupAnimatorListener settles the layers when a fade ends.
 */
package com.example.WeatherRadar

import android.animation.ValueAnimator
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer

/** The layer id prefix and frame count of the overlay shown now: satellite, single radar or composite. */
internal fun MainActivity.activeFrameLayers(): Pair<String, Int> = when {
    // Checked in this order: satellite frames win over radar, and radar wins over the composite.
    satelliteLayers.isNotEmpty() -> "satellite-layer-" to satelliteLayers.size
    radarLayers.isNotEmpty() -> "radar-layer-" to radarLayers.size
    else -> "wms-layer-" to wmsLayers.size
}

/** The index of the frame shown now, other than this one, or this one if no other shows. */
private fun shownFrame(style: Style, prefix: String, count: Int, index: Int): Int =
    (0 until count).firstOrNull { i ->
        i != index && ((style.getLayer(prefix + i) as? RasterLayer)?.rasterOpacity?.value ?: 0f) > 0f
    } ?: index

/** Fades the shown frame out and frame index in, at wmsOpacity; every other frame ends at 0. */
fun MainActivity.updateVisibleLayer(index: Int) {
    val style = mapLibreMap.style ?: return
    val (prefix, count) = activeFrameLayers()
    // An out-of-range index, such as 5 with 5 frames, does nothing.
    if (index !in 0 until count) return
    // For example, with frame 3 visible and index 4, this returns 3. If only 4 or nothing is
    // visible, it returns 4 itself, and only the fade-in runs.
    val previousIndex = shownFrame(style, prefix, count, index)
    val newLayer = style.getLayer(prefix + index) ?: return
    val previousLayer = style.getLayer(prefix + previousIndex)
    // Made visible before the animation, so the fade-in is drawn at all.
    newLayer.setProperties(PropertyFactory.visibility("visible"))
    ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 150
        addUpdateListener {
            val fraction = it.animatedValue as Float
            // At fraction 0.5 with wmsOpacity 0.8, both layers sit at 0.4.
            if (previousIndex != index) previousLayer?.setProperties(PropertyFactory.rasterOpacity((1 - fraction) * wmsOpacity))
            newLayer.setProperties(PropertyFactory.rasterOpacity(fraction * wmsOpacity))
        }
        // The listener gets the count and both indices for the work at the end of the fade.
        addListener(LayerCleanupAnimatorListener(this@updateVisibleLayer, style, count, index, previousIndex, prefix))
        start()
    }
}

/** Sets the opacity of the selected frame of the overlay shown now. */
fun MainActivity.updateVisibleLayerOpacityOnly(opacity: Float) {
    val (prefix, _) = activeFrameLayers()
    // Only the selected frame changes; the other frames keep their opacity, and nothing happens
    // without a style.
    mapLibreMap.style?.getLayer(prefix + selectedTimeIndex)?.setProperties(PropertyFactory.rasterOpacity(opacity))
}
