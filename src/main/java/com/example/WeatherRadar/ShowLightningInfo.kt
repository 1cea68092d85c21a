/*
 * Builds a strike's popup from the properties of a GeoJSON Feature and hands it to showMapPopup,
 * which centres the map before LightningInfoCameraCallback gets the popup. The distance comes from
 * LightningUpdateWorker's calculateDistance.
 */
package com.example.WeatherRadar

import com.example.WeatherRadar.LightningUpdateWorker.calculateDistance
import com.example.WeatherRadar.databinding.PopupInfoBinding
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.maplibre.android.geometry.LatLng
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

/** The popup of a tapped strike: its local time, cloud or ground strike, peak current and distance. */
fun MainActivity.showLightningInfo(strike: Feature) {
    // A feature without Point geometry opens nothing.
    val point = strike.geometry() as? Point ?: return
    val latLng = LatLng(point.latitude(), point.longitude())
    // The custom location wins when it is enabled and set; otherwise the GPS fix is used, and only
    // while GPS is on. With neither, from is null and the distance line is left out.
    val (label, from) = if (isUseCustomLocation && customLocationMarker != null) "Muk." to customLocationMarker else "GPS" to lastLocation.takeIf { isGpsEnabled }
    val info = PopupInfoBinding.inflate(layoutInflater)
    // A cloud_indicator of 1 picks the cloud-strike title; 0, any other value or a missing
    // property picks the ground-strike title.
    info.radarName.text = if (strike.getNumberProperty("cloud_indicator")?.toInt() == 1) "Pilvisalama" else "Maasalama"
    info.popupText.text = buildString {
        // A missing peak_current reads as 0.0 kA.
        append(String.format("Huippuvirta: %.1f kA", strike.getNumberProperty("peak_current")?.toDouble() ?: 0.0))
        from?.let { append(String.format("\nEtäisyys (%s): %.1f km", label, calculateDistance(it.latitude, it.longitude, latLng.latitude, latLng.longitude))) }
    }
    // A missing epochtime becomes epoch second 0; the time is shown in the device's zone.
    info.localTimestamp.text = Instant.ofEpochSecond(strike.getNumberProperty("epochtime")?.toLong() ?: 0L)
        .atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss"))
    showMapPopup(info.root, latLng) { x, width, y, height, popup ->
        LightningInfoCameraCallback(this, latLng, x, width, 0f, y, height, 0f, popup)
    }
}
