/*
 * Puts a clickable marker on the map at each known radar site, using the selected-radar image for
 * the radar now shown. The marker images are registered in the style once. Each marker feature
 * carries "name" for tap handling and "icon" for the symbol layer that iconOverlaySource creates.
 * The marker layer is rebuilt at the top of the layer stack on every call.
 * updateRadarMarkerVisibility then hides or shows that fresh layer according to the radar toggle.
 */
package com.example.WeatherRadar

import android.graphics.BitmapFactory
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/** Draws a marker at each radar, the selected one in its own colour, on top of the map. */
fun MainActivity.addRadarMarkers() {
    val style = mapLibreMap.style ?: return
    // Only "ic_radar" is checked, because both images are always added together.
    if (style.getImage("ic_radar") == null) {
        style.addImage("ic_radar", BitmapFactory.decodeResource(resources, R.drawable.ic_radar))
        style.addImage("ic_radar_selected", BitmapFactory.decodeResource(resources, R.drawable.ic_radar_selected))
    }
    // Radars with no known coordinates are skipped, so they get no marker.
    val markers = radarWmsNames.keys.mapNotNull { name ->
        getRadarCoordinates(name)?.let {
            Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude)).apply {
                addStringProperty("name", name)
                // The symbol layer draws the image named by this property, so changing
                // currentRadarName only updates the markers after another call.
                addStringProperty("icon", if (name == currentRadarName) "ic_radar_selected" else "ic_radar")
            }
        }
    }
    // Added again, so the markers stay above frames added since.
    style.getLayer("radar-marker-layer")?.let { style.removeLayer(it) }
    // The layer was removed just above, so this call adds it again at the top. The existing source
    // is reused, and its features are replaced wholesale.
    iconOverlaySource(style, "radar-marker-source", "radar-marker-layer").setGeoJson(FeatureCollection.fromFeatures(markers))
    // A newly added layer starts out visible, so the toggle has to be applied again every time.
    updateRadarMarkerVisibility()
}

/**
 * The GeoJSON source of an icon overlay, with its symbol layer that draws each feature's "icon"
 * image; both are added when the style lacks them.
 */
internal fun iconOverlaySource(style: Style, sourceId: String, layerId: String): GeoJsonSource {
    // The source is looked up by id first, so repeated calls share one source instead of failing
    // on a duplicate id.
    val source = style.getSourceAs<GeoJsonSource>(sourceId) ?: GeoJsonSource(sourceId).also { style.addSource(it) }
    if (style.getLayer(layerId) == null) {
        style.addLayer(
            SymbolLayer(layerId, sourceId).withProperties(
                PropertyFactory.iconImage(Expression.get("icon")),
                PropertyFactory.iconAllowOverlap(true)
            )
        )
    }
    return source
}

/** Shows the radar markers while the radar toggle is on. */
fun MainActivity.updateRadarMarkerVisibility() {
    // Before the map is ready, mapLibreMap may not be usable, so the call does nothing.
    if (!isMapInitialized) return
    mapLibreMap.style?.getLayer("radar-marker-layer")
        ?.setProperties(PropertyFactory.visibility(if (isRadarsEnabled) Property.VISIBLE else Property.NONE))
}
