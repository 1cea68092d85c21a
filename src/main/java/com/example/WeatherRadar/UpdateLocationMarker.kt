/*
 * Keeps the location layer in step with isGpsEnabled, lastLocation and customLocationMarker. Both
 * markers share one GeoJSON source and pick their image through the icon property.
 */
package com.example.WeatherRadar

import android.graphics.BitmapFactory
import android.view.View
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Draws the GPS position while GPS is on and the custom location while one is set, on top of the
 * map, and shows the locate button with a GPS position. Before the map is ready it tries again.
 */
fun MainActivity.updateLocationMarker() {
    // isMapInitialized is checked first, so mapLibreMap is never read before it is set.
    val style = if (isMapInitialized) mapLibreMap.style else null
    if (style == null) {
        retryUpdateLocationMarker()
        return
    }
    // Both images are added together, so checking one tells whether the pair is present.
    if (style.getImage("ic_myposition") == null) {
        style.addImage("ic_myposition", BitmapFactory.decodeResource(resources, R.drawable.ic_myposition))
        style.addImage("ic_customloc", BitmapFactory.decodeResource(resources, R.drawable.ic_customloc))
    }
    val gps = lastLocation.takeIf { isGpsEnabled }
    // listOfNotNull drops the absent markers; with neither present, an empty collection clears the
    // layer.
    val markers = listOfNotNull(
        gps?.let { Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude)).apply { addStringProperty("icon", "ic_myposition") } },
        customLocationMarker?.let { Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude)).apply { addStringProperty("icon", "ic_customloc") } },
    )
    iconOverlaySource(style, "location-source", "location-layer").setGeoJson(FeatureCollection.fromFeatures(markers))
    // The locate button follows the GPS marker only, not the custom one.
    sijaintikeskityspainikeImage.visibility = if (gps != null) View.VISIBLE else View.GONE
}
