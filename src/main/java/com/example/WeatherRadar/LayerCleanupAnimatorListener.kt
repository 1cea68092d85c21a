package com.example.WeatherRadar

import android.util.Log
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory

/**
 * Runs when a layer crossfade animation ends. It hides every raster layer named layerPrefix plus
 * an index, except the new and previous ones, so that only those two stay visible.
 */
internal class LayerCleanupAnimatorListener(
    private val activity: MainActivity,
    private val style: Style,
    private val layerCount: Int,
    private val newIndex: Int,
    private val previousIndex: Int,
    private val layerPrefix: String
) : android.animation.Animator.AnimatorListener {
    /**
     * Only the end of the animation matters, so the other callbacks do nothing.
     */
    override fun onAnimationStart(animator: android.animation.Animator) {}

    override fun onAnimationEnd(animator: android.animation.Animator) {
        // If the map has switched style since the animation began, these layers no longer belong
        // to it. In that case nothing is changed.
        if (activity.mapLibreMap.style == style) {
            for (i in 0 until layerCount) {
                if (i != newIndex && i != previousIndex) {
                    style.getLayer(layerPrefix + i)?.setProperties(PropertyFactory.rasterOpacity(0f))
                }
            }
        } else {
            Log.w("MainActivity", "Style has changed, skipping layer cleanup")
        }
    }

    override fun onAnimationCancel(animator: android.animation.Animator) {}

    override fun onAnimationRepeat(animator: android.animation.Animator) {}
}
