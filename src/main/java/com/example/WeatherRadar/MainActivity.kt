/*
 * Shows a MapLibre weather map with radar, satellite, lightning and observation layers, keeps the
 * state those layers share in the activity's fields, and stores the user's choices in the
 * "WeatherRadarPrefs" shared preferences. onCreate first restores saved settings into the fields
 * and controls, then wires the controls and registers two broadcast receivers, and finally starts
 * the first load on the IO dispatcher. onResume restarts the auto-refresh and location loops and,
 * once the map exists, refreshes the view. fetchResumeRefresh waits for the map and strips every
 * indexed satellite, WMS and radar layer; it then rebuilds the saved satellite layer or saved
 * radar, or falls back to the default radar, and syncs the time slider and lightning to the new
 * timestamps. saveState and restoreState must keep the same keys and value types.
 */
package com.example.WeatherRadar

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.example.WeatherRadar.databinding.ActivityInteractiveRadarBinding
import com.example.WeatherRadar.databinding.DialogAttributionsBinding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.log.Logger
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

/**
 * Rebuilds the map from the saved preferences. It waits for the map, clears the old layers,
 * restores a saved satellite layer (which takes precedence) or a saved radar, and falls back to
 * restoreDefaultRadar when nothing is saved or no timestamps come back. It then sets the slider
 * and lightning from the resulting timestamps. The loading spinner is shown first and hidden on
 * the paths that reach the end or the early map failure.
 */
suspend fun MainActivity.fetchResumeRefresh() {
    binding.loadingProgress.visibility = View.VISIBLE

    // mapLibreMap is lateinit and is used right below, so nothing may touch it unless this wait
    // reports success; otherwise the fallback map is set up and the refresh ends.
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
            // Layer and source ids are rebuilt from each list position, so removal must walk the
            // lists before they are cleared further down. Once the lists are empty there is no
            // record of which indexed ids exist in the style.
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
                // The source id is derived from the layer id by text replacement. For example, a
                // layer "radar-layer-3" pairs with the source "radar-source-3".
                style.getSource(layer.id.replace("radar-layer", "radar-source"))?.apply { style.removeSource(this) }
            }

            // Emptying the Kotlin lists means later passes over them, such as the opacity loop
            // below, see only layers added after this point.
            satelliteLayers.clear()
            satelliteSources.clear()
            satelliteSourceUrls.clear()
            wmsLayers.clear()
            wmsSources.clear()
            wmsSourceUrls.clear()
            radarLayers.clear()

            // Observations are reloaded only when a data type other than "off" is chosen. The task
            // gets the same style object that was just cleared.
            if (selectedObservationLayer != null && selectedDataType != "off") {
                CoroutineScope(Dispatchers.Main).launch {
                    ObservationResumeTask(this@fetchResumeRefresh, style).execute()
                }
            } else {
                // The icon layer is hidden rather than removed, so it stays in the style and can
                // be shown again by setting its visibility.
                style.getLayer("observation-icon-layer")?.setProperties(PropertyFactory.visibility("none"))
                Log.d("MainActivity", "Observation layer hidden (selectedObservationLayer is null)")
            }

            Log.d("MainActivity", "Cleared all layers and sources")
        } else {
            Log.e("MainActivity", "Style null when clearing layers")
        }
    }

    // Preferences are read again here instead of trusting the fields. The satellite key wins, and
    // the radar keys are looked at only when it is absent.
    val prefs = getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
    val restoredSatelliteLayer = prefs.getString("selectedSatelliteLayer", null)
    val restoredRadarName = prefs.getString("currentRadarName", null)
    val restoredRadarType = prefs.getString("currentRadarType", null)

    // The saved index is taken before any timestamps exist and is clamped once the new list is
    // known.
    selectedTimeIndex = prefs.getInt("selectedTimeIndex", 0)
    satLayer = restoredSatelliteLayer
    Log.d("MainActivity", "Restoring state: satellite=$restoredSatelliteLayer, radar=$restoredRadarName $restoredRadarType, timeIndex=$selectedTimeIndex")
    Log.d("MainActivity", "Restoring SAVED $restoredRadarType $restoredRadarName")

    if (restoredSatelliteLayer != null) {
        selectedSatelliteLayer = restoredSatelliteLayer
        // The satellite timestamps replace the shared list. An empty result also deletes the saved
        // layer, so the next resume goes straight to the radar path.
        timestamps = fetchSatelliteTimestamps(restoredSatelliteLayer)
        if (timestamps.isEmpty()) {
            Log.e("MainActivity", "No timestamps for satellite layer $restoredSatelliteLayer, falling back to default radar")
            selectedSatelliteLayer = null
            prefs.edit().remove("selectedSatelliteLayer").apply()
            restoreDefaultRadar()
        } else {
            // Only the upper bound is clamped. For example, a saved index of 12 with 10 timestamps
            // becomes 9.
            selectedTimeIndex = selectedTimeIndex.coerceAtMost(timestamps.size - 1)
            addSatelliteLayer(restoredSatelliteLayer, timestamps, selectedTimeIndex)

            // In satellite mode, lightning is refetched for the newest satellite time, and the
            // cache is emptied first so older windows are dropped.
            if (isLightningEnabled) {
                // The clear and the insert below each take mapLock.
                synchronized(mapLock) {
                    lightningCache.clear()
                    Log.d("MainActivity", "Cleared lightning cache for refresh")
                }
                // The newest entry is picked by parsing each string as an Instant rather than by
                // string order. Instant.parse throws on text that is not ISO-8601.
                val lightningTimestamp = timestamps.maxByOrNull { Instant.parse(it) }
                if (lightningTimestamp == null) {
                    Log.w("MainActivity", "No valid timestamp for lightning fetch")
                    Toast.makeText(this, "Ei aikaleimaa salamadataan", Toast.LENGTH_SHORT).show()
                } else {
                    val lightningEnd = Instant.parse(lightningTimestamp)
                    val lightningData = fetchLightningData(lightningEnd)
                    synchronized(mapLock) {
                        // The cache key is the ISO-8601 text of the window's end instant.
                        lightningCache[lightningEnd.toString()] = lightningData
                        Log.d("MainActivity", "Cached new lightning data for ${lightningEnd}: ${lightningData.features()?.size ?: 0} features")
                    }
                    // Leaves "all lightning" mode and its hour range before the data is re-read
                    // and redrawn, so the live view shows.
                    isShowingAllLightning = false
                    resetLightningLayerToLive()
                    allLightningTimeRangeHours = null
                    updateLightningData()
                    updateLightningDisplay()
                }
            }

            // Satellite mode greys out and unchecks the radar toggle. Setting isChecked to false
            // also runs the toggle's listener from wireControls when the state changes, and that
            // listener saves the state.
            binding.radarToggle.isEnabled = false
            binding.radarToggle.alpha = 0.5f
            binding.radarToggle.isChecked = false
            isRadarsEnabled = false
            updateRadarMarkerVisibility()
            Log.d("MainActivity", "Restored satellite layer: $restoredSatelliteLayer, timestamps: ${timestamps.size}")
        }
    } else {
        // Enters this branch if either the name or the type was saved. A half-saved pair fails the
        // null check below and goes to the default radar.
        if (restoredRadarName != null || restoredRadarType != null) {
            val layerName = getCurrentLayerName()
            Log.d("MainActivity", "Restoring $restoredRadarType $restoredRadarName ${layerName}")
            currentRadarName = restoredRadarName
            currentRadarType = restoredRadarType

            // getCurrentLayerName is called after the name and type fields are set, so the fetch
            // uses the restored radar.
            timestamps = fetchWmsTimestamps(getCurrentLayerName())
            if (timestamps.isEmpty() || currentRadarName == null || currentRadarType == null) {
                Log.e("MainActivity", "No radar timestamps for $currentRadarName $currentRadarType, falling back to default radar")
                currentRadarName = null
                currentRadarType = null
                prefs.edit().remove("currentRadarName").remove("currentRadarType").apply()
                restoreDefaultRadar()
                // Returns at once, as the no-saved-state branch does, leaving the rest of the
                // setup to restoreDefaultRadar.
                return
            }
            selectedTimeIndex = selectedTimeIndex.coerceAtMost(timestamps.size - 1)
            // The non-null assertions rest on the null check just above.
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

    // Reached after the satellite branch, including its default-radar fallback, or after a
    // successful radar restore. An empty list disables the slider instead of indexing into it.
    if (timestamps.isEmpty()) {
        Log.e("MainActivity", "No timestamps available, disabling slider")
        binding.timeSlider.isEnabled = false
        binding.timeSlider.max = 0
        binding.timeSlider.progress = 0
        binding.timeLabel.text = "No Data"
        Toast.makeText(this, "Ei dataa resumefetch", Toast.LENGTH_SHORT).show()
    } else {
        // The slider spans every timestamp. For example, 13 timestamps give positions 0 to 12.
        binding.timeSlider.max = timestamps.size - 1
        binding.timeSlider.progress = selectedTimeIndex
        binding.timeSlider.isEnabled = true
        // coerceIn keeps the label lookup inside the list even if the index was never clamped on
        // this path.
        binding.timeLabel.text = formatLocalTime(timestamps[selectedTimeIndex.coerceIn(0, timestamps.size - 1)])
        // setupSlider runs after max and progress are set, so its listener starts from the
        // restored position.
        setupSlider()
        Log.d("MainActivity", "Slider setup with timestamps: ${timestamps.size}, selectedTimeIndex: $selectedTimeIndex")

        // Lightning caching follows the slider's timestamps once they are in place.
        if (isLightningEnabled) {
            cacheLightningData()
            updateLightningData()
            updateLightningDisplay()
        }

        // Show only the WMS layer for the selected time step
        mapLibreMap.getStyle { style ->
            if (style != null && wmsLayers.isNotEmpty()) {
                // Every WMS layer stays "visible" and time steps are switched by opacity alone.
                // Only the layer whose index equals selectedTimeIndex gets wmsOpacity; the rest
                // get 0.
                wmsLayers.forEachIndexed { index, _ ->
                    val wmsLayer = style.getLayer("wms-layer-$index")
                    val isVisible = index == selectedTimeIndex
                    wmsLayer?.setProperties(
                        PropertyFactory.rasterOpacity(if (isVisible) wmsOpacity else 0f),
                        PropertyFactory.visibility("visible")
                    )
                    Log.d("MainActivity", "Set wms-layer-$index opacity to ${if (isVisible) wmsOpacity else 0f}")
                }
                // Forces a redraw after the property changes.
                mapLibreMap.triggerRepaint()
                binding.mapView.invalidate()
            } else {
                Log.w("MainActivity", "No WMS layers to update or style null")
            }
        }
    }

    // Retries the default radar when nothing was saved, timestamps exist, but no WMS layer ended
    // up in the list.
    if (restoredSatelliteLayer == null && restoredRadarName == null && restoredRadarType == null && wmsLayers.isEmpty() && !timestamps.isEmpty()) {
        Log.e("MainActivity", "No WMS layers added for default radar despite timestamps, retrying")
        restoreDefaultRadar()
    }
    binding.loadingProgress.visibility = View.GONE
}

/**
 * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
 */
const val CACHE_VALIDITY_MS_OBS: Long = 5 * 60 * 1000L
const val IS_TEST_MODE: Boolean = false
const val VRAD_MIN_ZOOM: Double = 8.0
/**
 * The request code for the notification permission request. onRequestPermissionsResult acts only
 * on the location code, so this result triggers nothing there.
 */
const val NOTIFICATION_PERMISSION_REQUEST = 2

/** The main screen: its state, its lifecycle and the wiring of its controls. */
class MainActivity : AppCompatActivity() {
    /**
     * One station reading at a point and time. The measured values and the station's name and id
     * are nullable.
     */
    data class Observation(
        val lat: Double,
        val lon: Double,
        val time: String,
        val t2m: Double?,
        val wg_10min: Double?,
        val wd_10min: Double?,
        val p_sea: Double?,
        val name: String?,
        val fmisid: String?,
    )

    lateinit var binding: ActivityInteractiveRadarBinding
    lateinit var mapLibreMap: MapLibreMap
    lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * The time steps of whichever layer type is active; selectedTimeIndex and the time slider
     * index into this list.
     */
    var timestamps: List<String> = emptyList()
    var selectedTimeIndex = 0
    var currentRadarName: String? = null
    var currentRadarType: String? = null
    /** The radars by the names the app shows, with the base of their FMI WMS layer names. */
    val radarWmsNames: Map<String, String> = mapOf(
        "Vihti" to "vihti",
        "Kankaanpää" to "radar_kankaanpaa",
        "Kuopio" to "kuopio",
        "Nurmes" to "nurmes",
        "Kaunispää" to "radar_ppi_fikau",
    )
    /**
     * wmsLayers, wmsSources and wmsSourceUrls are filled and cleared together, and a layer's list
     * index is the suffix of its "wms-layer-" id.
     */
    val wmsLayers = mutableListOf<RasterLayer>()
    val wmsSources = mutableListOf<RasterSource>()
    val wmsSourceUrls = mutableListOf<String>()
    /**
     * The satellite lists follow the same index scheme with "satellite-layer-" and
     * "satellite-source-" ids.
     */
    val satelliteLayers = mutableListOf<RasterLayer>()
    val satelliteSources = mutableListOf<RasterSource>()
    val satelliteSourceUrls = mutableListOf<String>()
    val radarLayers = mutableListOf<RasterLayer>()
    val radarSources = mutableListOf<RasterSource>()
    var satLayer: String? = null
    var selectedSatelliteLayer: String? = null
    /**
     * Opacity from 0 to 1; the opacity slider shows it multiplied by 100.
     */
    var wmsOpacity = 0.7f
    /**
     * restoreState maps this onto the range slider as one of 1, 2, 4 or 8 hours.
     */
    var radarTimeRangeHours = 1
    var kuopioVradTimestampElevations: Map<String, String> = emptyMap()
    var isRadarsEnabled = true
    /**
     * Holds the radar toggle state from before satellite mode; the satellite menu sets it only
     * when entering satellite mode from radar mode.
     */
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
    var isKiinteistojaotusVisible = false
    var useLightningDots = false

    /**
     * The lock taken around lightning cache changes.
     */
    val mapLock = Any()
    /**
     * A ConcurrentHashMap, so single reads and writes are thread-safe even without mapLock.
     */
    val lightningCache: MutableMap<String, FeatureCollection> = ConcurrentHashMap()
    var lightningSource: GeoJsonSource? = null
    var isLightningEnabled = false
    var isShowingAllLightning = false
    var allLightningTimeRangeHours: Int? = null
    var lastCacheAttempt = 0L
    /**
     * Two seconds in milliseconds, paired with lastCacheAttempt.
     */
    val cacheDebounceInterval = 2_000L

    var observations: List<Observation> = emptyList()
    var stationObservations: Map<String, List<Observation>> = emptyMap()
    var timestampsObservations: List<String> = emptyList()
    var timestampMillis: Map<String, Long> = emptyMap()
    var lastFetchTimeObs: Long? = null
    var lastServerTimestampObs: String? = null
    /**
     * Formats and parses UTC timestamps with a literal "Z". SimpleDateFormat is not thread-safe,
     * so it must be used from one thread at a time.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val iconCache = mutableMapOf<String, Bitmap>()
    val featureCache = mutableMapOf<String, List<Feature>>()
    val lastKnownFeatures = mutableMapOf<String, Feature>()
    /**
     * "off" means no observation type is shown; selectedObservationLayer is null exactly when this
     * is "off".
     */
    var selectedDataType = "off"
    var selectedObservationLayer: String? = null

    var isGpsEnabled = false
    var isNotificationsEnabled = false
    var isUseCustomLocation = false
    var customLocationMarker: LatLng? = null
    var isMovingCustomLocation = false
    var lastLocation: LatLng? = null
    /**
     * Camera target and zoom used when no GPS position is available.
     */
    var latNotGPSPos = 64.2
    var lonNotGPSPos = 25.9
    var zoomNotGPSPos = 5
    var gpsZoomLevel = 10
    var isProgrammaticMove = false
    var isLocateButtonClicked = false
    var isLocated = false
    val sijaintikeskityspainikeImage: View get() = binding.LocateToPositionButton
    var notificationDistance = 100
    /**
     * Minutes; restoreState maps it onto the interval slider as progress = minutes − 1.
     */
    var updateInterval = 5L
    var lastBroadcastTime = 0L
    var debounceJob: Job? = null
    /**
     * Held so onPause can cancel the loop that onResume starts.
     */
    private var autoRefreshJob: Job? = null
    private val locationUpdateReceiver = LocationUpdateReceiver(this)
    private val updateReceiver = UpdateReceiver(this)
    val handler = Handler(Looper.getMainLooper())
    /**
     * Each run launches debouncedUpdate in the lifecycle scope, so the work stops with the
     * activity.
     */
    val updateRunnable = Runnable { lifecycleScope.debouncedUpdate(this) }

    /**
     * Order matters here. MapLibre.getInstance must run before the layout holding the MapView is
     * inflated, the binding must exist before restoreState writes to the controls, and the
     * preferences are restored before the background fetch starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapLibre.getInstance(this)
        Logger.setLoggerDefinition(MapLibreLogger())
        binding = ActivityInteractiveRadarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        CacheUtil.initialize(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Forwards each lifecycle call to the MapView, as the other lifecycle overrides do.
        binding.mapView.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
        restoreState(prefs)
        wireControls()
        // The location service's foreground notification needs its channel.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("LightningAlerts", "Sijainti", NotificationManager.IMPORTANCE_LOW)
        )
        // Both receivers are registered as not exported, so only broadcasts from this app reach
        // them; onDestroy unregisters them.
        registerReceiver(locationUpdateReceiver, IntentFilter("com.example.WeatherRadar.LOCATION_UPDATE"), Context.RECEIVER_NOT_EXPORTED)
        registerReceiver(updateReceiver, IntentFilter("com.example.WeatherRadar.UPDATE"), Context.RECEIVER_NOT_EXPORTED)
        binding.VersionText.text = "Versio ${packageManager.getPackageInfo(packageName, 0).versionName}"
        LightningUpdateWorker.initialize(this)
        scheduleBackgroundUpdates()
        lifecycleScope.launch { checkAppActive() }
        UpdateChecker.checkForUpdatesOnStart(this)

        showLoadingIndicator()
        // The first timestamp and location fetch runs on the IO dispatcher, with the loading
        // indicator already showing.
        lifecycleScope.launch(Dispatchers.IO) { fetchTimestampsAndLocation(prefs) }
    }

    /** Reads the saved settings back into the state and the controls. */
    private fun restoreState(prefs: SharedPreferences) {
        selectedSatelliteLayer = prefs.getString("selectedSatelliteLayer", null)
        satLayer = selectedSatelliteLayer
        currentRadarName = prefs.getString("currentRadarName", null)
        currentRadarType = prefs.getString("currentRadarType", null)
        selectedTimeIndex = prefs.getInt("selectedTimeIndex", 0)
        wmsOpacity = prefs.getFloat("wmsOpacity", wmsOpacity)
        radarTimeRangeHours = prefs.getInt("radarTimeRangeHours", radarTimeRangeHours)
        updateInterval = prefs.getLong("update_interval", updateInterval)
        notificationDistance = prefs.getFloat("notification_distance", notificationDistance.toFloat()).toInt()
        gpsZoomLevel = prefs.getInt("gpsZoomLevel", gpsZoomLevel)
        isRadarsEnabled = prefs.getBoolean("isRadarsEnabled", isRadarsEnabled)
        radarWasEnabled = prefs.getBoolean("radarWasEnabled", radarWasEnabled)
        isLightningEnabled = prefs.getBoolean("isLightningEnabled", isLightningEnabled)
        usePerformanceMode = prefs.getBoolean("usePerformanceMode", usePerformanceMode)
        useLightningDots = prefs.getBoolean("lightning_icon_dots", useLightningDots)
        isKiinteistojaotusVisible = prefs.getBoolean("kiinteistojaotus_visible", isKiinteistojaotusVisible)
        isGpsEnabled = prefs.getBoolean("gps_enabled", isGpsEnabled)
        isNotificationsEnabled = prefs.getBoolean("notifications_enabled", isNotificationsEnabled)
        isUseCustomLocation = prefs.getBoolean("use_custom_location", isUseCustomLocation)
        val customLat = prefs.getFloat("custom_location_lat", 0f)
        val customLon = prefs.getFloat("custom_location_lon", 0f)
        // Because saveState writes 0f for both coordinates when there is no marker, a stored pair
        // of zeros is read back as no custom location.
        if (customLat != 0f || customLon != 0f) customLocationMarker = LatLng(customLat.toDouble(), customLon.toDouble())
        // A stored null becomes "off".
        selectedDataType = prefs.getString("selectedDataType", selectedDataType) ?: "off"
        selectedObservationLayer = selectedDataType.takeIf { it != "off" }

        binding.opacitySlider.progress = (wmsOpacity * 100).roundToInt()
        binding.opacityLabel.text = "Läpinäkyvyys: $wmsOpacity"
        // indexOf gives −1 for an hour value outside the list, and coerceAtLeast(0) turns that
        // into the first position. For example, 4 hours maps to position 2.
        binding.timeRangeSlider.progress = listOf(1, 2, 4, 8).indexOf(radarTimeRangeHours).coerceAtLeast(0)
        binding.timeRangeLabel.text = "Tutkan aikaväli: $radarTimeRangeHours ${if (radarTimeRangeHours == 1) "tunti" else "tuntia"}"
        // Offset by one minute. For example, 5 minutes sets progress 4.
        binding.updateIntervalSlider.progress = (updateInterval - 1).toInt()
        binding.updateIntervalLabel.text = "Päivitysväli: $updateInterval ${if (updateInterval < 2) "minuutti" else "minuuttia"}"
        binding.distanceSlider.progress = notificationDistance
        binding.distanceLabel.text = "Ilmoitusetäisyys: $notificationDistance km"
        binding.gpsZoomSlider.progress = gpsZoomLevel
        binding.gpsZoomLabel.text = "GPS Zoom-taso: $gpsZoomLevel"
        binding.radarToggle.isChecked = isRadarsEnabled
        // While a satellite layer is saved, the radar toggle stays greyed out, matching what
        // fetchResumeRefresh does.
        if (selectedSatelliteLayer != null) {
            binding.radarToggle.isEnabled = false
            binding.radarToggle.alpha = 0.5f
        }
        binding.lightningToggle.isChecked = isLightningEnabled
        binding.performancecheckbox.isChecked = usePerformanceMode
        binding.lightningIconToggle.isChecked = useLightningDots
        binding.gpsToggle.isChecked = isGpsEnabled
        binding.notificationToggle.isChecked = isNotificationsEnabled
        binding.customLocationToggle.isChecked = isUseCustomLocation
    }

    /** Writes the settings under the keys and types their readers use. */
    fun saveState() {
        getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).edit().apply {
            putString("selectedSatelliteLayer", selectedSatelliteLayer)
            putString("currentRadarName", currentRadarName)
            putString("currentRadarType", currentRadarType)
            putInt("selectedTimeIndex", selectedTimeIndex)
            putFloat("wmsOpacity", wmsOpacity)
            putInt("radarTimeRangeHours", radarTimeRangeHours)
            putLong("update_interval", updateInterval)
            putFloat("notification_distance", notificationDistance.toFloat())
            putInt("gpsZoomLevel", gpsZoomLevel)
            putBoolean("isRadarsEnabled", isRadarsEnabled)
            putBoolean("radarWasEnabled", radarWasEnabled)
            putBoolean("isLightningEnabled", isLightningEnabled)
            putBoolean("usePerformanceMode", usePerformanceMode)
            putBoolean("lightning_icon_dots", useLightningDots)
            putBoolean("kiinteistojaotus_visible", isKiinteistojaotusVisible)
            putBoolean("gps_enabled", isGpsEnabled)
            putBoolean("notifications_enabled", isNotificationsEnabled)
            putBoolean("use_custom_location", isUseCustomLocation)
            putFloat("custom_location_lat", customLocationMarker?.latitude?.toFloat() ?: 0f)
            putFloat("custom_location_lon", customLocationMarker?.longitude?.toFloat() ?: 0f)
            putString("selectedDataType", selectedDataType)
            apply()
        }
    }

    /** Attaches each control to the code that serves it. */
    private fun wireControls() {
        binding.menuButton.setOnClickListener {
            binding.menuContainer.visibility = if (binding.menuContainer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        binding.opacitySlider.setOnSeekBarChangeListener(OpacitySeekBarListener(this))
        binding.timeRangeSlider.setOnSeekBarChangeListener(TimeRangeSeekListener(this))
        binding.refreshButton.setOnClickListener { button ->
            // aapt v1 can't give anim resources the type id that R.java holds, so the id is looked up by name.
            button.startAnimation(AnimationUtils.loadAnimation(this, resources.getIdentifier("rotate_refresh", "anim", packageName)))
            lifecycleScope.launch { refreshMenuData() }
        }
        binding.basemapSelectorButton.setOnClickListener { showBasemapMenu() }
        binding.satelliteSelectorButton.setOnClickListener { showSatelliteMenu() }
        binding.observationsSelectorButton.setOnClickListener { showObservationsMenu() }
        binding.radarToggle.setOnCheckedChangeListener { _, checked ->
            isRadarsEnabled = checked
            updateRadarMarkerVisibility()
            saveState()
        }
        binding.lightningToggle.setOnCheckedChangeListener { _, checked ->
            isLightningEnabled = checked
            saveState()
            // The style is touched only after the map is initialized, because mapLibreMap is
            // lateinit.
            if (isMapInitialized) {
                mapLibreMap.style?.getLayer("lightning-layer")
                    ?.setProperties(PropertyFactory.visibility(if (checked) Property.VISIBLE else Property.NONE))
                lifecycleScope.launch { refreshLightningAfterRestore() }
            }
        }
        binding.lightningIconToggle.setOnCheckedChangeListener { _, checked ->
            useLightningDots = checked
            saveState()
            if (isMapInitialized) setLightningIcons()
        }
        binding.performancecheckbox.setOnCheckedChangeListener { _, checked ->
            usePerformanceMode = checked
            saveState()
        }
        // Each range button starts a LightningRangeTask with its number of hours.
        mapOf(binding.lightning1hButton to 1, binding.lightning2hButton to 2, binding.lightning4hButton to 4, binding.lightning8hButton to 8)
            .forEach { (button, hours) -> button.setOnClickListener { lifecycleScope.launch { LightningRangeTask(this@MainActivity, hours).execute() } } }
        binding.updateIntervalSlider.setOnSeekBarChangeListener(UpdateIntervalSeekListener(this))
        binding.notificationToggle.setOnCheckedChangeListener { _, checked ->
            isNotificationsEnabled = checked
            saveState()
            if (checked) {
                // The permission is asked for if it is missing. The worker is scheduled in the
                // same step whatever the user answers.
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
                }
                LightningUpdateWorker.schedule(this)
                // The battery optimization prompt appears only when a custom location is in use.
                if (isUseCustomLocation) LightningUpdateWorker.promptForBatteryOptimization(this)
            } else {
                LightningUpdateWorker.cancel(this)
            }
        }
        binding.attributionsButton.setOnClickListener { showAttributions() }
        binding.gpsToggle.setOnClickListener { lifecycleScope.launch { toggleGps() } }
        binding.LocateToPositionButton.setOnClickListener {
            lifecycleScope.launch { restoreMapPosition(this@MainActivity, getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)) }
        }
        binding.gpsZoomSlider.setOnSeekBarChangeListener(GpsZoomSeekListener(this))
        binding.distanceSlider.setOnSeekBarChangeListener(DistanceSeekBarListener(this))
        binding.setCustomLocationButton.setOnClickListener {
            // The custom location is placed at the current camera center.
            placeCustomLocation(mapLibreMap.cameraPosition.target)
            showCustomLocationPopup()
        }
        binding.customLocationToggle.setOnCheckedChangeListener { _, checked ->
            isUseCustomLocation = checked
            saveState()
            lifecycleScope.launch { updateLightningDisplay() }
        }
        binding.mapView.getMapAsync { map ->
            map.addOnMapClickListener { handleMapClick(it) }
            map.addOnMapLongClickListener { showLongPressMenu(it); true }
        }
    }

    /** The observation chooser: a data type shows the stations' values, "off" hides them. */
    private fun showObservationsMenu() {
        PopupMenu(this, binding.observationsSelectorButton).apply {
            observationTypeTitles.values.forEach { menu.add(it) }
            setOnMenuItemClickListener { item ->
                selectedDataType = observationTypeTitles.entries.first { it.value == item.title }.key
                selectedObservationLayer = selectedDataType.takeIf { it != "off" }
                saveState()
                if (selectedObservationLayer == null) {
                    mapLibreMap.style?.getLayer("observation-icon-layer")?.setProperties(PropertyFactory.visibility(Property.NONE))
                } else {
                    lifecycleScope.launch { refreshObservations(this@MainActivity) }
                }
                true
            }
            show()
        }
    }

    /** The sources of the data and maps the app shows. */
    private fun showAttributions() {
        val content = DialogAttributionsBinding.inflate(layoutInflater)
        content.attributionText.text = listOf(
            "Tutkakuvat, salamahavainnot ja säähavainnot: Ilmatieteen laitos, avoin data (CC BY 4.0)",
            "Satelliittikuvat: © EUMETSAT",
            "Taustakartat: © OpenStreetMapin tekijät, © CARTO, Esri World Imagery, OpenTopoMap (CC BY-SA)",
            "Kiinteistöjaotus: © Maanmittauslaitos",
            "Karttakirjasto: MapLibre",
        ).joinToString("\n\n")
        AlertDialog.Builder(this).setTitle("Lähteet").setView(content.root).setPositiveButton("Sulje", null).show()
    }

    /** The satellite chooser: the EUMETSAT layers, and the radar composite to leave satellite mode. */
    private fun showSatelliteMenu() {
        PopupMenu(this, binding.satelliteSelectorButton).apply {
            menu.add("Tutkakomposiitti")
            satelliteLayerTitles.values.forEach { menu.add(it) }
            setOnMenuItemClickListener { item ->
                val layer = satelliteLayerTitles.entries.firstOrNull { it.value == item.title }?.key
                if (layer == null) {
                    lifecycleScope.launch { selectRadar() }
                } else {
                    // The radar toggle state is saved only on the first switch from radar to
                    // satellite. Switching between satellites keeps the original value.
                    if (selectedSatelliteLayer == null) radarWasEnabled = isRadarsEnabled
                    lifecycleScope.launch {
                        selectSatelliteLayer(layer)
                        saveState()
                    }
                }
                true
            }
            show()
        }
    }

    /** The basemap chooser, with the kiinteistöjaotus layer as a checkable item. */
    private fun showBasemapMenu() {
        PopupMenu(this, binding.basemapSelectorButton).apply {
            menuInflater.inflate(R.menu.basemap_menu, menu)
            menu.findItem(R.id.kiinteistojaotus_checkbox).isChecked = isKiinteistojaotusVisible
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.basemap_standard -> updateBasemap("carto-voyager")
                    R.id.basemap_satellite -> updateBasemap("esri-satellite")
                    R.id.basemap_terrain -> updateBasemap("opentopomap")
                    // A checkable item toggles the kiinteistöjaotus layer's visibility in place
                    // and saves the choice.
                    R.id.kiinteistojaotus_checkbox -> {
                        isKiinteistojaotusVisible = !isKiinteistojaotusVisible
                        mapLibreMap.style?.getLayer("kiinteistojaotus-layer")
                            ?.setProperties(PropertyFactory.visibility(if (isKiinteistojaotusVisible) "visible" else "none"))
                        saveState()
                    }
                }
                true
            }
            show()
        }
    }

    override fun onStart() {
        super.onStart()
        binding.mapView.onStart()
    }

    /**
     * autoRefreshJob is kept so onPause can cancel it; the location refresh job is not kept.
     */
    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()
        isAppInForeground = true
        autoRefreshJob = lifecycleScope.launch { autoRefreshLoop(this@MainActivity) }
        lifecycleScope.launch { startLocationRefresh(this) }
        // On returning to the app; the first start loads through fetchTimestampsAndLocation.
        if (isMapInitialized) lifecycleScope.launch { refreshOnResume() }
    }

    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
        isAppInForeground = false
        autoRefreshJob?.cancel()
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

    /**
     * Only the location request code is handled. With fine location granted, the
     * background-location state is passed on so the follow-up can use it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != LOCATION_PERMISSION_REQUEST) return
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val background = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
            lifecycleScope.launch { requestLocationAfterPermission(background) }
        } else {
            Toast.makeText(this, "Sijaintilupa tarvitaan GPS:n käyttöön", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The receivers are unregistered before the MapView and the activity are destroyed, pairing
     * with their registration in onCreate.
     */
    override fun onDestroy() {
        unregisterReceiver(locationUpdateReceiver)
        unregisterReceiver(updateReceiver)
        binding.mapView.onDestroy()
        super.onDestroy()
    }
}
