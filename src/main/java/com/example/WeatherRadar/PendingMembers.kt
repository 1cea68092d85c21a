package com.example.WeatherRadar

import android.graphics.Bitmap
import android.graphics.PointF
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.geojson.FeatureCollection
import java.time.Instant

// Members that later issues give their behaviour; each moves to its own file when it gets it.

fun MainActivity.saveState(): Unit = TODO("issue 4: main screen")
fun MainActivity.scheduleBackgroundUpdates(): Unit = TODO("issue 10: background updates")
fun MainActivity.setupMap(): Unit = TODO("issue 4: main screen")
fun MainActivity.setupFallbackMap(): Unit = TODO("issue 4: main screen")
fun MainActivity.setupSlider(): Unit = TODO("issue 4: main screen")
suspend fun MainActivity.waitForMapInitialization(): Boolean = TODO("issue 4: main screen")
fun MainActivity.formatLocalTime(timestamp: String): String = TODO("issue 4: main screen")
fun MainActivity.getCurrentLayerName(): String = TODO("issue 4: main screen")
fun MainActivity.getElevationForkuopioVrad(timestamp: String): String = TODO("issue 5: single radars")
fun MainActivity.findClosestTimestampIndex(list: List<String>, target: String): Int = TODO("issue 5: single radars")
fun MainActivity.getRadarCoordinates(radarName: String): LatLng? = TODO("issue 5: single radars")
fun MainActivity.findClosestRadar(point: LatLng): Pair<String, Double>? = TODO("issue 8: feature info")
fun MainActivity.updateLocationMarker(): Unit = TODO("issue 9: GPS")
suspend fun MainActivity.toggleGps(): Unit = TODO("issue 9: GPS")
suspend fun MainActivity.loadRadarLayer(radarName: String, type: String): Unit = TODO("issue 5: single radars")
fun MainActivity.removeCurrentRadarLayer(): Unit = TODO("issue 5: single radars")
suspend fun MainActivity.prefetchWmsTiles(radarName: String, type: String): Unit = TODO("issue 5: single radars")
fun MainActivity.updateVisibleLayer(index: Int): Unit = TODO("issue 4: main screen")
fun MainActivity.updateVisibleLayerOpacityOnly(opacity: Float): Unit = TODO("issue 4: main screen")
fun MainActivity.addRadarMarkers(): Unit = TODO("issue 5: single radars")
fun MainActivity.updateRadarMarkerVisibility(): Unit = TODO("issue 5: single radars")
fun MainActivity.ensureBordersLayerOnTop(): Unit = TODO("issue 4: main screen")
fun MainActivity.updateBasemap(layerId: String): Unit = TODO("issue 4: main screen")
suspend fun MainActivity.addSatelliteLayer(layer: String, timestamps: List<String>, selectedIndex: Int): Unit = TODO("issue 5: satellite")
suspend fun MainActivity.debounceUpdateBody(): Unit = TODO("issue 4: main screen")
suspend fun MainActivity.updateLightningData(): Unit = TODO("issue 6: lightning")
suspend fun MainActivity.updateLightningDisplay(): Unit = TODO("issue 6: lightning")
suspend fun MainActivity.displayAllLightning(hours: Int): Unit = TODO("issue 6: lightning")
fun MainActivity.resetLightningLayerToLive(): Unit = TODO("issue 6: lightning")
fun MainActivity.filterStrikesByTimeWindow(fc: FeatureCollection, start: Instant, end: Instant): FeatureCollection = TODO("issue 6: lightning")
fun MainActivity.buildLightningDataUrl(timestamp: String): String = TODO("issue 6: lightning")
fun MainActivity.generateLightningIcon(color: Int): Bitmap = TODO("issue 6: lightning")
suspend fun MainActivity.updateObservationLayer(style: Style, observations: List<MainActivity.Observation>, dataType: String, index: Int): Unit = TODO("issue 7: observations")
fun MainActivity.createStationIcon(dataType: String, value: Double, windDir: Double?): Bitmap = TODO("issue 7: observations")
suspend fun MainActivity.fetchEtopFeatureInfo(point: LatLng, screenPoint: PointF, gpsDistance: Double?, customDistance: Double?): Unit = TODO("issue 8: feature info")
suspend fun MainActivity.fetchHclassFeatureInfo(point: LatLng, screenPoint: PointF, gpsDistance: Double?, customDistance: Double?): Unit = TODO("issue 8: feature info")
suspend fun MainActivity.fetchVradFeatureInfo(point: LatLng?, screenPoint: PointF, gpsDistance: Double?, customDistance: Double?): Unit = TODO("issue 8: feature info")
fun MainActivity.displayFeatureInfo(
    data: JSONObject?, latLng: LatLng, layerName: String, screenPoint: PointF,
    gpsDistance: Double?, customDistance: Double?,
    radarDistance: Double? = null, elevation: Double? = null,
    etopData: JSONObject? = null, closestRadarName: String? = null,
): Unit = TODO("issue 8: feature info")
suspend fun MainActivity.setupMapLoadStyle(
    map: MapLibreMap, styleJson: String, activity: MainActivity, retryCount: Ref.IntRef,
    maxRetries: Int, isRadarSelected: Boolean, isObservationsEnabled: Boolean, retryDelayMs: Long,
): Unit = TODO("issue 4: main screen")
