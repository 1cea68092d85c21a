/*
 * Manages the stacks of raster frame layers that the time slider moves through. loadRadarLayer
 * clears the composite and any previous radar, then builds the new radar's frames through
 * addFrameLayers. It lifts the borders layer back on top and sets the legend for the product.
 * Frames are kept in shared lists, such as radarSources and radarLayers, so that later calls can
 * remove exactly what was added. The legend is set last because removeCurrentRadarLayer resets it
 * to the dBZ legend.
 */
package com.example.WeatherRadar

import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

/**
 * Replaces the composite's or the previous radar's frames with this radar product's, one
 * radar-layer-N per frame in timestamps, only the selected one at wmsOpacity, and shows its legend.
 */
suspend fun MainActivity.loadRadarLayer(radarName: String, type: String) {
    val style = mapLibreMap.style ?: return
    // The composite frames are removed by their "wms-" ids, while the previous radar's frames are
    // removed through the objects kept in radarLayers.
    removeCompositeFrames(style)
    removeCurrentRadarLayer()
    val layerName = radarLayerName(radarWmsNames[radarName], radarName, type)
    // Every frame of timestamps is added at once. Only selectedTimeIndex is visible, and the
    // others wait at opacity 0.
    addFrameLayers(style, "radar", timestamps, selectedTimeIndex, radarSources, radarLayers) { timestamp ->
        val elevation = when (layerName) {
            "radar_etop_fikau_dbzh" -> "&elevation=20"
            "kuopio_vrad" -> "&elevation=" + (kuopioVradTimestampElevations[timestamp] ?: getElevationForKuopioVrad(timestamp))
            else -> ""
        }
        "https://openwms.fmi.fi/geoserver/Radar/wms?service=WMS&version=1.3.0&request=GetMap&layers=$layerName" +
            "&styles=&format=image/png&transparent=true&width=256&height=256&crs=EPSG:3857&bbox={bbox-epsg-3857}&TIME=$timestamp$elevation"
    }
    ensureBordersLayerOnTop()
    binding.legendImageView.setImageResource(
        when (type) {
            "etop" -> R.drawable.etoplegend
            "hclass" -> R.drawable.hclasslegend
            "vrad" -> R.drawable.vradlegend
            else -> R.drawable.dbzlegend
        }
    )
}

/** Removes the composite's frames (wms-layer-N, wms-source-N) from the style and forgets them. */
internal fun MainActivity.removeCompositeFrames(style: Style) {
    // Ids are rebuilt from the list indices, so this relies on the composite frames having been
    // added as wms-layer-0 onward. Missing ids are skipped.
    wmsLayers.forEachIndexed { index, _ ->
        style.getLayer("wms-layer-$index")?.let { style.removeLayer(it) }
        style.getSource("wms-source-$index")?.let { style.removeSource(it) }
    }
    wmsLayers.clear()
    wmsSources.clear()
    wmsSourceUrls.clear()
}

/**
 * Adds one raster source and layer per frame ("<family>-source-N", "<family>-layer-N") above the
 * kiinteistöjaotus layer, only selectedIndex at wmsOpacity, into the given lists; returns the tile URLs.
 */
internal fun MainActivity.addFrameLayers(
    style: Style,
    family: String,
    frames: List<String>,
    selectedIndex: Int,
    sources: MutableList<RasterSource>,
    layers: MutableList<RasterLayer>,
    tileUrl: (timestamp: String) -> String,
): List<String> = frames.mapIndexed { index, timestamp ->
    val url = tileUrl(timestamp)
    // 256 is the tile size in pixels, matching the width and height in the WMS URLs.
    val source = RasterSource("$family-source-$index", TileSet("$family-tiles-$index", url), 256)
    val layer = RasterLayer("$family-layer-$index", source.id).withProperties(
        PropertyFactory.rasterOpacity(if (index == selectedIndex) wmsOpacity else 0f),
        PropertyFactory.rasterFadeDuration(10f)
    )
    style.addSource(source)
    // Each new frame goes directly above kiinteistojaotus-layer, under the frames already added,
    // so frame N ends up below frames 0 to N−1.
    style.addLayerAbove(layer, "kiinteistojaotus-layer")
    sources.add(source)
    layers.add(layer)
    // The result lists the URLs in frame order.
    url
}

/** Removes the single radar's frames and puts the composite's legend back. */
fun MainActivity.removeCurrentRadarLayer() {
    mapLibreMap.style?.let { style ->
        radarLayers.forEach { style.removeLayer(it) }
        radarSources.forEach { style.removeSource(it) }
    }
    // The lists are emptied even when there is no style, so stale layer objects are never removed
    // from a later style.
    radarLayers.clear()
    radarSources.clear()
    binding.legendImageView.setImageResource(R.drawable.dbzlegend)
}
