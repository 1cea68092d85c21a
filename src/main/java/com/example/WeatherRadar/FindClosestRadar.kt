package com.example.WeatherRadar

import com.example.WeatherRadar.LightningUpdateWorker.calculateDistance
import org.maplibre.android.geometry.LatLng

/** The radar nearest to the point, with its distance in km. */
fun MainActivity.findClosestRadar(point: LatLng): Pair<String, Double>? =
    radarWmsNames.keys.mapNotNull { name ->
        getRadarCoordinates(name)?.let { name to calculateDistance(point.latitude, point.longitude, it.latitude, it.longitude) }
    }.minByOrNull { it.second }
