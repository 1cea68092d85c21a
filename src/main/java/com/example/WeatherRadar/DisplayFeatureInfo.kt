/*
 * Builds the text of the popup that opens when the map is tapped, from the JSON GetFeatureInfo
 * answers. It reads one number from the product answer, and optionally one from an echo-top
 * answer. It adds whichever distances and elevation the caller passed, inflates the popup layout
 * and hands it to showMapPopup for placement.
 */
package com.example.WeatherRadar

import android.graphics.PointF
import com.example.WeatherRadar.databinding.PopupInfoBinding
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

/** The value of the first feature of a GetFeatureInfo answer, or null when the point has no data. */
private fun JSONObject?.firstValue(): Double? =
    this?.optJSONArray("features")?.optJSONObject(0)?.optJSONObject("properties")
        ?.let { properties -> properties.keys().asSequence().firstOrNull()?.let { properties.optDouble(it) } }
        ?.takeIf { !it.isNaN() }

/**
 * The popup of a map tap: the value under the point in the product's unit, the composite's with the
 * echo top of the closest radar, the radial velocity with the distance from the radar and the
 * elevation, and the distances to the GPS and custom locations; then the frame's local time.
 */
fun MainActivity.displayFeatureInfo(
    data: JSONObject?,
    latLng: LatLng,
    layerName: String,
    screenPoint: PointF,
    gpsDistance: Double?,
    customDistance: Double?,
    radarDistance: Double? = null,
    elevation: Double? = null,
    etopData: JSONObject? = null,
    closestRadarName: String? = null,
) {
    // firstValue reads only the first property of the first feature. A non-numeric value makes
    // optDouble return NaN, which becomes null, so it shows as "no data".
    val value = data.firstValue()
    val text = buildString {
        append(
            when {
                value == null -> "Ei dataa tässä kohdassa"
                // The order of the checks decides the wording. The composite is matched by its
                // exact name, then "etop" is checked before "hclass". Any other layer is worded as
                // radial velocity.
                layerName == "suomi_dbz_eureffin" -> String.format("Tutkaheijastuvuus: %.1f dBZ", value)
                "etop" in layerName -> String.format("Kaikujen huippukorkeus: %.1f km", value)
                "hclass" in layerName -> "Hydrometeoriluokka: ${value.toInt()}"
                else -> String.format("Radiaalinopeus: %.1f m/s", value)
            }
        )
        // The echo-top line is added whenever a closest radar is named, even if etopData is null;
        // it then reads "ei dataa".
        if (closestRadarName != null) {
            append("\nKaikujen huippukorkeus ($closestRadarName): ")
            append(etopData.firstValue()?.let { String.format("%.1f km", it) } ?: "ei dataa")
        }
        radarDistance?.let { append(String.format("\nEtäisyys tutkasta: %.1f km", it)) }
        // The elevation angle is only meaningful for radial-velocity layers, so other layers
        // ignore it.
        if ("vrad" in layerName) elevation?.let { append(String.format("\nKorotuskulma: %.1f°", it)) }
        gpsDistance?.let { append(String.format("\nEtäisyys (GPS): %.1f km", it)) }
        customDistance?.let { append(String.format("\nEtäisyys (Muk.): %.1f km", it)) }
    }
    val info = PopupInfoBinding.inflate(layoutInflater)
    // Parsed as composite ? title : (currentRadarName ?: layerName).
    info.radarName.text = if (layerName == "suomi_dbz_eureffin") "Tutkakomposiitti" else currentRadarName ?: layerName
    info.popupText.text = text
    // If selectedTimeIndex is out of range for timestamps, the time line is left empty.
    info.localTimestamp.text = timestamps.getOrNull(selectedTimeIndex)?.let { formatLocalTime(it) } ?: ""
    // The lambda receives the popup's placement values and wraps them in the callback that moves
    // the camera for the popup.
    showMapPopup(info.root, latLng) { x, width, y, height, popup ->
        FeatureInfoCameraCallback(this, latLng, x, width, 0f, y, height, 0f, popup)
    }
}
