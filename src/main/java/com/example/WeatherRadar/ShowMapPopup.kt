/*
 * Shared opener for every map popup: callers pass the content and a factory for their camera
 * callback, which receives two fresh IntRefs, the measured size and the popup.
 */
package com.example.WeatherRadar

import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import kotlin.jvm.internal.Ref
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Centres the map on the point and then lets the callback open the popup there; the popup is kept
 * as currentPopup, and the one before it is closed.
 */
internal fun MainActivity.showMapPopup(
    content: View,
    point: LatLng,
    callback: (x: Ref.IntRef, width: Int, y: Ref.IntRef, height: Int, popup: PopupWindow) -> MapLibreMap.CancelableCallback,
): PopupWindow {
    // Only one map popup is kept at a time.
    currentPopup?.dismiss()
    // Measured up front so the callback knows the content's width and height before anything is
    // shown.
    content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    currentPopup = popup
    // The popup is only created here; showing it is left to the callback once the 300 ms camera
    // move ends.
    mapLibreMap.animateCamera(CameraUpdateFactory.newLatLng(point), 300, callback(Ref.IntRef(), content.measuredWidth, Ref.IntRef(), content.measuredHeight, popup))
    return popup
}
