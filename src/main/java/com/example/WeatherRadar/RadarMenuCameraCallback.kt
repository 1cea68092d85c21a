/*
 * Shows a popup over a radar point once the map's camera move finishes. The point is projected to
 * screen pixels, the popup is centered horizontally above it and adjusted by the icon hotspot
 * offsets, and the resulting position is stored in the shared Ref holders.
 */
package com.example.WeatherRadar

import android.util.Log
import android.view.Gravity
import android.widget.PopupWindow
import kotlin.jvm.internal.Ref
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

class RadarMenuCameraCallback(
    private val activity: MainActivity,
    private val point: LatLng,
    private val x: Ref.IntRef,
    private val popupWidth: Int,
    private val iconHotspotOffsetX: Float,
    private val y: Ref.IntRef,
    private val popupHeight: Int,
    private val iconHotspotOffsetY: Float,
    private val popupWindow: PopupWindow
) : MapLibreMap.CancelableCallback {

    override fun onFinish() {
        val screen = activity.mapLibreMap.projection.toScreenLocation(point)
        x.element = (screen.x - popupWidth / 2f + iconHotspotOffsetX).toInt()
        // Subtracting the full popupHeight puts the popup's bottom edge at the point, e.g.
        // screen.y 800, height 300, offset 0 gives 500.
        y.element = (screen.y - popupHeight + iconHotspotOffsetY).toInt()
        popupWindow.showAtLocation(activity.binding.mapView, Gravity.NO_GRAVITY, x.element, y.element)
        Log.d("PopupPosition", "Centered map and showed radar menu at $point")
    }

    override fun onCancel() {
        Log.d("PopupPosition", "Map animation cancelled")
    }
}
