/*
 * Builds the MapLibre style JSON with three raster layers and starts loading it once the MapView
 * hands over its map. The first layer in the array is drawn at the bottom. Radar and satellite
 * frames are inserted above kiinteistojaotus-layer and below the borders layer.
 */
package com.example.WeatherRadar

import android.content.Context
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base style: the saved basemap at the bottom, the kiinteistöjaotus (property division) layer
 * that radar frames are placed above, and the borders layer on top. The camera starts over Finland.
 */
internal fun MainActivity.baseStyleJson(): String {
    // An unknown or missing saved basemap falls back to "carto-voyager", so basemapTiles.getValue
    // below always finds its key.
    val basemap = getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
        .getString("selected_basemap", "carto-voyager")?.takeIf { it in basemapTiles } ?: "carto-voyager"
    // MapLibre fills in {bbox-epsg-3857} for each tile it requests.
    fun raster(vararg tiles: String) = JSONObject().put("type", "raster").put("tileSize", 256).put("tiles", JSONArray(tiles))
    fun layer(id: String, source: String) = JSONObject().put("id", id).put("type", "raster").put("source", source)
    // The style spec gives the center as [longitude, latitude], in that order.
    return JSONObject()
        .put("version", 8)
        .put("center", JSONArray().put(lonNotGPSPos).put(latNotGPSPos))
        .put("zoom", zoomNotGPSPos)
        .put("sources", JSONObject()
            .put(basemap, raster(basemapTiles.getValue(basemap)))
            .put("kiinteistojaotus", raster("https://inspire-wms.maanmittauslaitos.fi/inspire-wms/CP/wms?service=WMS&version=1.3.0&request=GetMap&layers=CP.CadastralParcel&styles=&format=image/png&transparent=true&width=256&height=256&crs=EPSG:3857&bbox={bbox-epsg-3857}"))
            .put("borders", raster("https://basemaps.cartocdn.com/rastertiles/voyager_only_labels/{z}/{x}/{y}.png")))
        .put("layers", JSONArray()
            .put(layer("$basemap-layer", basemap))
            .put(layer("kiinteistojaotus-layer", "kiinteistojaotus").put("layout", JSONObject().put("visibility", if (isKiinteistojaotusVisible) "visible" else "none")))
            .put(layer("borders-layer", "borders")))
        .toString()
}

/** Builds the map: once the map is ready, loads the style and the overlays of the current mode. */
fun MainActivity.setupMap() {
    binding.mapView.getMapAsync { map ->
        mapLibreMap = map
        lifecycleScope.launch {
            // A fresh IntRef starts the retry count at 0. The mode flags are read once, here, and
            // are not updated during retries.
            setupMapLoadStyle(
                map = map,
                styleJson = baseStyleJson(),
                activity = this@setupMap,
                retryCount = Ref.IntRef(),
                maxRetries = 3,
                isRadarSelected = currentRadarName != null && currentRadarType != null,
                isObservationsEnabled = selectedObservationLayer != null,
                retryDelayMs = 1000L
            )
        }
    }
}
