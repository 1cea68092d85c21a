package com.example.WeatherRadar

import org.maplibre.geojson.FeatureCollection

// Empties the lightning GeoJSON source so no strikes are shown on the map.
internal fun MainActivity.clearLightningSource() {
    // Does nothing if the source was never created; the layer stays and only its features are
    // removed.
    lightningSource?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
}
