/*
 * Swaps the raster basemap. The id is checked against basemapTiles and saved to preferences. Then
 * every known basemap's layer and source is removed before the chosen one is added beneath all
 * other layers.
 */
package com.example.WeatherRadar

import android.content.Context
import android.util.Log
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

/** The basemaps the basemap menu offers, by their saved id. */
internal val basemapTiles = mapOf(
    "carto-voyager" to "https://basemaps.cartocdn.com/rastertiles/voyager/{z}/{x}/{y}.png",
    "esri-satellite" to "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}",
    "opentopomap" to "https://tile.opentopomap.org/{z}/{x}/{y}.png",
)

/**
 * Puts the basemap with this id at the bottom of the style in place of the current one, and saves
 * the choice. An unknown id falls back to "carto-voyager".
 */
fun MainActivity.updateBasemap(layerId: String) {
    val basemapId = if (layerId in basemapTiles) layerId else "carto-voyager"
    // Saved before the style check, so the choice is kept even when no style is loaded yet.
    getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE).edit().putString("selected_basemap", basemapId).apply()
    val style = mapLibreMap.style ?: return
    // All known ids are cleared, not just the current one, which leaves exactly one basemap. Each
    // layer is removed before its source, because a source still used by a layer can't be removed.
    // Layer ids are the source id plus "-layer", and the removal depends on that naming.
    basemapTiles.keys.forEach { id ->
        style.getLayer("$id-layer")?.let { style.removeLayer(it) }
        style.getSource(id)?.let { style.removeSource(it) }
    }
    // "2.1.0" is the TileJSON version and 256 is the tile size in pixels.
    style.addSource(RasterSource(basemapId, TileSet("2.1.0", basemapTiles.getValue(basemapId)), 256))
    // Index 0 draws the basemap beneath every other layer.
    style.addLayerAt(RasterLayer("$basemapId-layer", basemapId), 0)
    Log.d("MainActivity", "Basemap set to $basemapId")
}
