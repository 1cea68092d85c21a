/*
 * Positions and shows a popup after a map camera animation ends, writing the computed top-left
 * corner into the caller-supplied x and y refs before showing it at those coordinates over the map
 * view; a cancelled animation only logs.
 */
package com.example.WeatherRadar

import android.util.Log
import android.view.Gravity
import android.widget.PopupWindow

import kotlin.jvm.internal.Ref

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Camera callback to show a popup for feature info after the map animates to the
 * selected location.
 */
class FeatureInfoCameraCallback(
    private val activity: MainActivity,
    private val latLng: LatLng,
    private val x: Ref.IntRef,
    private val popupWidth: Int,
    private val iconHotspotOffsetX: Float,
    private val y: Ref.IntRef,
    private val popupHeight: Int,
    private val iconHotspotOffsetY: Float,
    private val popupWindow: PopupWindow
) : MapLibreMap.CancelableCallback {
    /**
     * The projection is read only here, once the camera has settled, because the coordinate's
     * screen position depends on the final camera.
     */
    override fun onFinish() {
        // Calculate final screen coordinates using map projection
        val newScreenPoint = activity.mapLibreMap.projection.toScreenLocation(latLng)
        x.element = (newScreenPoint.x - popupWidth / 2f + iconHotspotOffsetX).toInt()
        // Puts the popup's bottom edge at the point, then shifts it: point y 800, height 300 and
        // offset -20 give 480.
        y.element = (newScreenPoint.y - popupHeight + iconHotspotOffsetY).toInt()
        popupWindow.showAtLocation(activity.binding.mapView, Gravity.NO_GRAVITY, x.element, y.element)
        Log.d("PopupPosition", "Centered map and showed feature popup at $latLng, x=${x.element}, y=${y.element}")
    }

    override fun onCancel() {
        Log.d("PopupPosition", "Map animation cancelled")
    }
}
