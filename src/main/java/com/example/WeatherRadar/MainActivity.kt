package com.example.WeatherRadar

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.WeatherRadar.databinding.ActivityInteractiveRadarBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import android.util.Log
import android.view.View
import android.widget.Toast
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.maplibre.android.style.layers.PropertyFactory

/**
 * Restores the saved satellite or single-radar selection after a resume, then rebuilds the time
 * slider from the fetched timestamps.
 */
suspend fun MainActivity.fetchResumeRefresh() {
    binding.loadingProgress.visibility = View.VISIBLE

    // Every later step uses mapLibreMap, so a map that never initialized switches to the fallback
    // map and hides the spinner before returning.
    if (!waitForMapInitialization()) {
        Log.e("MainActivity", "Map not initialized in fetchResumeRefresh, falling back to setupFallbackMap")
        setupFallbackMap()
        Toast.makeText(this, "Kartta ei latautunut", Toast.LENGTH_SHORT).show()
        binding.loadingProgress.visibility = View.GONE
        return
    }

    // Clear old layers and sources
    mapLibreMap.getStyle { style ->
        if (style != null) {
            // Layer and source ids are rebuilt from list indices, so this removal must run before
            // the lists are cleared below. Each layer goes before its source because a source
            // still used by a layer cannot be removed.
            satelliteLayers.forEachIndexed { index, _ ->
                style.getLayer("satellite-layer-$index")?.apply { style.removeLayer(this) }
                style.getSource("satellite-source-$index")?.apply { style.removeSource(this) }
            }
            wmsLayers.forEachIndexed { index, _ ->
                style.getLayer("wms-layer-$index")?.apply { style.removeLayer(this) }
                style.getSource("wms-source-$index")?.apply { style.removeSource(this) }
            }
            radarLayers.forEach { layer ->
                style.getLayer(layer.id)?.apply { style.removeLayer(this) }
                // The source id is derived from the layer id, for example "radar-layer-3" becomes
                // "radar-source-3".
                style.getSource(layer.id.replace("radar-layer", "radar-source"))?.apply { style.removeSource(this) }
            }

            satelliteLayers.clear()
            satelliteSources.clear()
            satelliteSourceUrls.clear()
            wmsLayers.clear()
            wmsSources.clear()
            wmsSourceUrls.clear()
            radarLayers.clear()

            if (selectedObservationLayer != null && selectedDataType != "off") {
                // Runs in its own coroutine so the observation refresh does not hold up the rest
                // of this style callback.
                CoroutineScope(Dispatchers.Main).launch {
                    ObservationResumeTask(this@fetchResumeRefresh, style).execute()
                }
            } else {
                style.getLayer("observation-icon-layer")?.setProperties(PropertyFactory.visibility("none"))
                Log.d("MainActivity", "Observation layer hidden (selectedObservationLayer is null)")
            }

            Log.d("MainActivity", "Cleared all layers and sources")
        } else {
            Log.e("MainActivity", "Style null when clearing layers")
        }
    }

    val prefs = getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
    val restoredSatelliteLayer = prefs.getString("selectedSatelliteLayer", null)
    val restoredRadarName = prefs.getString("currentRadarName", null)
    val restoredRadarType = prefs.getString("currentRadarType", null)

    // The saved index may be past the end of the newly fetched timestamps, so it is clamped once
    // the list is known.
    selectedTimeIndex = prefs.getInt("selectedTimeIndex", 0)
    satLayer = restoredSatelliteLayer
    Log.d("MainActivity", "Restoring state: satellite=$restoredSatelliteLayer, radar=$restoredRadarName $restoredRadarType, timeIndex=$selectedTimeIndex")
    Log.d("MainActivity", "Restoring SAVED $restoredRadarType $restoredRadarName")

    if (restoredSatelliteLayer != null) {
        selectedSatelliteLayer = restoredSatelliteLayer
        timestamps = fetchSatelliteTimestamps(restoredSatelliteLayer).toMutableList()
        if (timestamps.isEmpty()) {
            Log.e("MainActivity", "No timestamps for satellite layer $restoredSatelliteLayer, falling back to default radar")
            selectedSatelliteLayer = null
            // Dropping the saved key stops the next resume from retrying a layer that returned no
            // timestamps.
            prefs.edit().remove("selectedSatelliteLayer").apply()
            restoreDefaultRadar()
        } else {
            // Clamps to the last step, so a saved index of 12 with 10 timestamps becomes 9.
            selectedTimeIndex = selectedTimeIndex.coerceAtMost(timestamps.size - 1)
            addSatelliteLayer(restoredSatelliteLayer, timestamps, selectedTimeIndex)

            if (isLightningEnabled) {
                synchronized(mapLock) {
                    lightningCache.clear()
                    Log.d("MainActivity", "Cleared lightning cache for refresh")
                }
                // Parsing as Instant picks the latest time by value rather than by string order. A
                // malformed timestamp makes Instant.parse throw.
                val lightningTimestamp = timestamps.maxByOrNull { Instant.parse(it) }
                if (lightningTimestamp == null) {
                    Log.w("MainActivity", "No valid timestamp for lightning fetch")
                    Toast.makeText(this, "Ei aikaleimaa salamadataan", Toast.LENGTH_SHORT).show()
                } else {
                    val lightningEnd = Instant.parse(lightningTimestamp)
                    val lightningData = fetchLightningData(lightningEnd)
                    synchronized(mapLock) {
                        lightningCache[lightningEnd.toString()] = lightningData
                        Log.d("MainActivity", "Cached new lightning data for ${lightningEnd}: ${lightningData.features()?.size ?: 0} features")
                    }
                    isShowingAllLightning = false
                    resetLightningLayerToLive()
                    allLightningTimeRangeHours = null
                    updateLightningData()
                    updateLightningDisplay()
                }
            }

            // Radars are switched off and their toggle is locked while a satellite layer is shown.
            binding.radarToggle.isEnabled = false
            binding.radarToggle.alpha = 0.5f
            binding.radarToggle.isChecked = false
            isRadarsEnabled = false
            updateRadarMarkerVisibility()
            Log.d("MainActivity", "Restored satellite layer: $restoredSatelliteLayer, timestamps: ${timestamps.size}")
        }
    } else {
        if (restoredRadarName != null || restoredRadarType != null) {
            val layerName = getCurrentLayerName()
            Log.d("MainActivity", "Restoring $restoredRadarType $restoredRadarName ${layerName}")
            currentRadarName = restoredRadarName
            currentRadarType = restoredRadarType

            // getCurrentLayerName reads currentRadarName and currentRadarType, so they must be
            // assigned before this fetch.
            timestamps = fetchWmsTimestamps(getCurrentLayerName()).toMutableList()
            if (timestamps.isEmpty() || currentRadarName == null || currentRadarType == null) {
                Log.e("MainActivity", "No radar timestamps for $currentRadarName $currentRadarType, falling back to default radar")
                currentRadarName = null
                currentRadarType = null
                prefs.edit().remove("currentRadarName").remove("currentRadarType").apply()
                restoreDefaultRadar()
                return
            }
            selectedTimeIndex = selectedTimeIndex.coerceAtMost(timestamps.size - 1)
            // The check above guarantees both values are non-null here.
            loadRadarLayer(currentRadarName!!, currentRadarType!!)
            binding.radarToggle.isEnabled = true
            binding.radarToggle.alpha = 1.0f
            updateRadarMarkerVisibility()
            Log.d("MainActivity", "Restored single radar: $currentRadarName $currentRadarType, timestamps: ${timestamps.size}")
        } else {
            Log.d("MainActivity", "No saved radar or satellite, restoring default radar")
            restoreDefaultRadar()
            return
        }
    }

    // Reached when restoreDefaultRadar ran and left timestamps empty.
    if (timestamps.isEmpty()) {
        Log.e("MainActivity", "No timestamps available, disabling slider")
        binding.timeSlider.isEnabled = false
        binding.timeSlider.max = 0
        binding.timeSlider.progress = 0
        binding.timeLabel.text = "No Data"
        Toast.makeText(this, "Ei dataa resumefetch", Toast.LENGTH_SHORT).show()
    } else {
        binding.timeSlider.max = timestamps.size - 1
        binding.timeSlider.progress = selectedTimeIndex
        binding.timeSlider.isEnabled = true
        // Also clamps a negative index to 0.
        binding.timeLabel.text = formatLocalTime(timestamps[selectedTimeIndex.coerceIn(0, timestamps.size - 1)])
        setupSlider()
        Log.d("MainActivity", "Slider setup with timestamps: ${timestamps.size}, selectedTimeIndex: $selectedTimeIndex")

        if (isLightningEnabled) {
            cacheLightningData()
            updateLightningData()
            updateLightningDisplay()
        }

        // Show only the WMS layer for the selected time step
        mapLibreMap.getStyle { style ->
            if (style != null && wmsLayers.isNotEmpty()) {
                wmsLayers.forEachIndexed { index, _ ->
                    val wmsLayer = style.getLayer("wms-layer-$index")
                    // All WMS layers stay visible, and only the selected time step gets a non-zero
                    // opacity.
                    val isVisible = index == selectedTimeIndex
                    wmsLayer?.setProperties(
                        PropertyFactory.rasterOpacity(if (isVisible) wmsOpacity else 0f),
                        PropertyFactory.visibility("visible")
                    )
                    Log.d("MainActivity", "Set wms-layer-$index opacity to ${if (isVisible) wmsOpacity else 0f}")
                }
                mapLibreMap.triggerRepaint()
                binding.mapView.invalidate()
            } else {
                Log.w("MainActivity", "No WMS layers to update or style null")
            }
        }
    }

    if (restoredSatelliteLayer == null && restoredRadarName == null && restoredRadarType == null && wmsLayers.isEmpty() && !timestamps.isEmpty()) {
        Log.e("MainActivity", "No WMS layers added for default radar despite timestamps, retrying")
        restoreDefaultRadar()
    }
    binding.loadingProgress.visibility = View.GONE
}

const val CACHE_VALIDITY_MS_OBS: Long = 5 * 60 * 1000L
const val IS_TEST_MODE: Boolean = false
const val VRAD_MIN_ZOOM: Double = 8.0

/** The main screen: its state, its lifecycle and the wiring of its controls. */
class MainActivity : AppCompatActivity() {
    data class Observation(
        val lat: Double,
        val lon: Double,
        val time: String,
        val temperature: Double?,
        val humidity: Double?,
        val pressure: Double?,
        val precipitation1h: Double?,
        val name: String?,
        val fmisid: String?,
        val t2m: Double? = null,
        val wg_10min: Double? = null,
        val wd_10min: Double? = null,
        val p_sea: Double? = null,
    )

    lateinit var binding: ActivityInteractiveRadarBinding
    lateinit var mapLibreMap: MapLibreMap
    lateinit var fusedLocationClient: FusedLocationProviderClient

    var timestamps: List<String> = emptyList()
    var selectedTimeIndex = 0
    var currentRadarName: String? = null
    var currentRadarType: String? = null
    val radarWmsNames: Map<String, String> = emptyMap()
    val wmsLayers = mutableListOf<RasterLayer>()
    val wmsSources = mutableListOf<RasterSource>()
    val wmsSourceUrls = mutableListOf<String>()
    val satelliteLayers = mutableListOf<RasterLayer>()
    val satelliteSources = mutableListOf<RasterSource>()
    val satelliteSourceUrls = mutableListOf<String>()
    val radarLayers = mutableListOf<RasterLayer>()
    val radarSources = mutableListOf<RasterSource>()
    var satLayer: String? = null
    var selectedSatelliteLayer: String? = null
    var wmsOpacity = 0.7f
    var radarTimeRangeHours = 1
    var kuopioVradTimestampElevations: Map<String, String> = emptyMap()
    var isRadarsEnabled = true
    var radarWasEnabled = true
    var isSwitchingRadar = false
    var selectedMarker: String? = null
    var currentPopup: PopupWindow? = null
    var isMapInitialized = false
    var isFetchingTimestamps = false
    var hasShownLoadingToast = false
    var isSliderInteracting = false
    var isAppInForeground = false
    var usePerformanceMode = false

    val mapLock = Any()
    val lightningCache: MutableMap<String, FeatureCollection> = ConcurrentHashMap()
    var lightningSource: GeoJsonSource? = null
    var isLightningEnabled = false
    var isShowingAllLightning = false
    var allLightningTimeRangeHours: Int? = null
    var lastCacheAttempt = 0L
    val cacheDebounceInterval = 2_000L

    var observations: List<Observation> = emptyList()
    var stationObservations: Map<String, List<Observation>> = emptyMap()
    var timestampsObservations: List<String> = emptyList()
    var timestampMillis: Map<String, Long> = emptyMap()
    var lastFetchTimeObs: Long? = null
    var lastServerTimestampObs: String? = null
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val iconCache = mutableMapOf<String, Bitmap>()
    val featureCache = mutableMapOf<String, List<Feature>>()
    val lastKnownFeatures = mutableMapOf<String, Feature>()
    var selectedDataType = "off"
    var selectedObservationLayer: String? = null

    var isGpsEnabled = false
    var isNotificationsEnabled = false
    var isUseCustomLocation = false
    var customLocationMarker: LatLng? = null
    var lastLocation: LatLng? = null
    var latNotGPSPos = 64.2
    var lonNotGPSPos = 25.9
    var zoomNotGPSPos = 5
    var gpsZoomLevel = 10
    var isProgrammaticMove = false
    var isLocateButtonClicked = false
    var isLocated = false
    val sijaintikeskityspainikeImage: View get() = binding.LocateToPositionButton
    var notificationDistance = 100
    var updateInterval = 5L
    var lastBroadcastTime = 0L
    var debounceJob: Job? = null
    val handler = Handler(Looper.getMainLooper())
    val updateRunnable = Runnable { lifecycleScope.debouncedUpdate(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapLibre.getInstance(this)
        binding = ActivityInteractiveRadarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        CacheUtil.initialize(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        binding.mapView.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        binding.mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        binding.mapView.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        binding.mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.mapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        binding.mapView.onDestroy()
        super.onDestroy()
    }
}
