/*
 * Waits for a map camera animation to end, then converts a coordinate to screen pixels, derives
 * the popup's top-left corner, stores it in the shared x and y refs and shows the popup there over
 * the map view.
 */
package com.example.WeatherRadar

import android.util.Log
import android.view.Gravity
import android.widget.PopupWindow

import kotlin.jvm.internal.Ref

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Camera callback to show a popup for Lightning Info after the map animates to the
 * selected location.
 */
class LightningInfoCameraCallback(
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

    override fun onFinish() {
        // Calculate final screen coordinates using map projection
        val newScreenPoint = activity.mapLibreMap.projection.toScreenLocation(latLng)
        // Half the width is subtracted so the popup's middle lines up with the point before the
        // hotspot offset moves it.
        x.element = (newScreenPoint.x - popupWidth / 2f + iconHotspotOffsetX).toInt()
        y.element = (newScreenPoint.y - popupHeight + iconHotspotOffsetY).toInt()
        popupWindow.showAtLocation(activity.binding.mapView, Gravity.NO_GRAVITY, x.element, y.element)
        Log.d(
            "PopupPosition",
            "Centered map and showed lightning popup at $latLng, x=${x.element}, y=${y.element}"
        )
    }

    /**
     * A cancelled animation leaves the popup unshown and x and y unchanged.
     */
    override fun onCancel() {
        Log.d("PopupPosition", "Map animation cancelled")
    }
}
