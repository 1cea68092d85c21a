package com.example.WeatherRadar

import org.maplibre.android.geometry.LatLng

/** FMI's radar sites, by the names the app shows. */
private val radarSites = mapOf(
    "Vihti" to LatLng(60.5562, 24.4956),
    "Kankaanpää" to LatLng(61.8108, 22.5024),
    "Kuopio" to LatLng(62.8626, 27.3815),
    "Nurmes" to LatLng(63.8378, 29.4489),
    "Kaunispää" to LatLng(68.4268, 27.4403),
)

/** Where a radar stands, or null for a name the app doesn't know. */
fun MainActivity.getRadarCoordinates(radarName: String): LatLng? = radarSites[radarName]
