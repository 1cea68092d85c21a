/*
 * Once a map camera animation finishes, shows a popup next to a coordinate's screen position and
 * stores its top-left corner in the shared x and y holders, so code holding those refs sees where
 * it was placed. If the animation is cancelled, nothing is shown and x and y keep their earlier
 * values.
 */
package com.example.WeatherRadar

import android.util.Log
import android.view.Gravity
import android.widget.PopupWindow

import kotlin.jvm.internal.Ref

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Camera callback to show a custom location popup after the map animates to the selected location.
 */
class CustomLocationPopupCameraCallback(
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
        // Centers the popup on the point, then adds the hotspot shift. For example, point x 500,
        // width 200 and offset 10 give 410, and toInt truncates toward zero.
        x.element = (newScreenPoint.x - popupWidth / 2f + iconHotspotOffsetX).toInt()
        y.element = (newScreenPoint.y - popupHeight + iconHotspotOffsetY).toInt()
        popupWindow.showAtLocation(activity.binding.mapView, Gravity.NO_GRAVITY, x.element, y.element)
        Log.d("PopupPosition", "Centered map and showed custom location popup at $latLng")
    }

    override fun onCancel() {
        Log.d("PopupPosition", "Map animation cancelled")
    }
}
