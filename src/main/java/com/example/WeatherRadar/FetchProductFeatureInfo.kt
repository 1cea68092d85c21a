/*
 * These are the tap handlers for the three single-radar products. Each measures the map on the
 * calling dispatcher, then runs that product's blocking GetFeatureInfo request on Dispatchers.IO.
 * They differ only in which size helper and which request routine they use.
 */
package com.example.WeatherRadar

import android.graphics.PointF
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLng

/** The echo top of the shown single radar at the point; the request runs off the main thread. */
suspend fun MainActivity.fetchEtopFeatureInfo(point: LatLng, screenPoint: PointF, gpsDistance: Double?, customDistance: Double?) {
    // The size is taken before the switch, because view measurements belong on the main thread and
    // the request runs off it.
    val size = etopMapSize()
    withContext(Dispatchers.IO) { fetchEtopFeatureInfoRequest(point, screenPoint, size, gpsDistance, customDistance) }
}

/** The hydrometeor class of the shown single radar at the point; the request runs off the main thread. */
suspend fun MainActivity.fetchHclassFeatureInfo(point: LatLng, screenPoint: PointF, gpsDistance: Double?, customDistance: Double?) {
    val size = measureRadarMapSize(this)
    withContext(Dispatchers.IO) { fetchHclassFeatureInfoRequest(this@fetchHclassFeatureInfo, point, screenPoint, size, gpsDistance, customDistance) }
}

/** The radial velocity of the shown single radar at the point; the request runs off the main thread. */
suspend fun MainActivity.fetchVradFeatureInfo(point: LatLng?, screenPoint: PointF, gpsDistance: Double?, customDistance: Double?) {
    // Without a point no request is made, and an error is shown instead.
    if (point == null) {
        showVradLocationError()
        return
    }
    val size = mapSize()
    // The loader is constructed and invoked at once on the IO dispatcher.
    withContext(Dispatchers.IO) { VradFeatureInfoLoader(this@fetchVradFeatureInfo, point, screenPoint, size, gpsDistance, customDistance)() }
}
