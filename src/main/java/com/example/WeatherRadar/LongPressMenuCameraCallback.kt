/*
 * Shows a popup above a long-pressed map point once the camera animation toward it ends. onFinish
 * projects the point to screen pixels, centers the popup horizontally on it, puts its bottom edge
 * at the point, shifts by the hotspot offsets, and writes the position into the shared Ref
 * holders, so anyone holding the same Ref objects sees it.
 */
package com.example.WeatherRadar

import android.util.Log
import android.view.Gravity
import android.widget.PopupWindow
import kotlin.jvm.internal.Ref
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

class LongPressMenuCameraCallback(
    private val activity: MainActivity,
    private val longPressPoint: LatLng,
    private val x: Ref.IntRef,
    private val popupWidth: Int,
    private val iconHotspotOffsetX: Float,
    private val y: Ref.IntRef,
    private val popupHeight: Int,
    private val iconHotspotOffsetY: Float,
    private val popupWindow: PopupWindow
) : MapLibreMap.CancelableCallback {

    override fun onFinish() {
        val screen = activity.mapLibreMap.projection.toScreenLocation(longPressPoint)
        // Example: screen.x 500, popupWidth 200 and offset 10 give 500 - 100 + 10 = 410, truncated
        // by toInt.
        x.element = (screen.x - popupWidth / 2f + iconHotspotOffsetX).toInt()
        y.element = (screen.y - popupHeight + iconHotspotOffsetY).toInt()
        popupWindow.showAtLocation(activity.binding.mapView, Gravity.NO_GRAVITY, x.element, y.element)
        Log.d("PopupPosition", "Centered map and showed radar menu at $longPressPoint")
    }

    override fun onCancel() {
        Log.d("PopupPosition", "Map animation cancelled")
    }
}
