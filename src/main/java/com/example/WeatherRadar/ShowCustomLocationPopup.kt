/*
 * Opens the custom location's popup and keeps that location's state in step. Move only closes the
 * popup and raises isMovingCustomLocation. Delete goes through placeCustomLocation, which sets or
 * clears the field, saves, and then redraws, in that order.
 */
package com.example.WeatherRadar

import com.example.WeatherRadar.databinding.PopupCustomLocationBinding

/** The custom location's popup: move puts it where the map is tapped next, delete removes it. Both are saved. */
fun MainActivity.showCustomLocationPopup() {
    // No popup opens while no custom location is set.
    val location = customLocationMarker ?: return
    val content = PopupCustomLocationBinding.inflate(layoutInflater)
    content.popupText.text = String.format("Mukautettu sijainti\n%.4f, %.4f", location.latitude, location.longitude)
    val popup = showMapPopup(content.root, location) { x, width, y, height, popup ->
        CustomLocationPopupCameraCallback(this, location, x, width, 0f, y, height, 0f, popup)
    }
    content.buttonMove.setOnClickListener {
        popup.dismiss()
        isMovingCustomLocation = true
    }
    content.buttonDelete.setOnClickListener {
        popup.dismiss()
        // Null clears the saved marker as well as the drawn one.
        placeCustomLocation(null)
    }
}

/** Puts the custom location at the point, or removes it (null), saves it and redraws its marker. */
fun MainActivity.placeCustomLocation(location: org.maplibre.android.geometry.LatLng?) {
    customLocationMarker = location
    saveState()
    updateLocationMarker()
}
