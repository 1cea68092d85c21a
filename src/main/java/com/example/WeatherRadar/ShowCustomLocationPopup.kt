package com.example.WeatherRadar

import com.example.WeatherRadar.databinding.PopupCustomLocationBinding

/** The custom location's popup: move puts it at the map's centre, delete removes it. Both are saved. */
fun MainActivity.showCustomLocationPopup() {
    val location = customLocationMarker ?: return
    val content = PopupCustomLocationBinding.inflate(layoutInflater)
    content.popupText.text = String.format("Mukautettu sijainti\n%.4f, %.4f", location.latitude, location.longitude)
    val popup = showMapPopup(content.root, location) { x, width, y, height, popup ->
        CustomLocationPopupCameraCallback(this, location, x, width, 0f, y, height, 0f, popup)
    }
    fun change(newLocation: org.maplibre.android.geometry.LatLng?) {
        popup.dismiss()
        customLocationMarker = newLocation
        saveState()
        updateLocationMarker()
    }
    content.buttonMove.setOnClickListener { change(mapLibreMap.cameraPosition.target) }
    content.buttonDelete.setOnClickListener { change(null) }
}
