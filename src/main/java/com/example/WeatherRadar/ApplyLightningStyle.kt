/*
 * Puts the strike features into the map's lightning source and makes sure a colored icon exists
 * for each age band. It then styles the lightning layer so that each strike takes its icon from
 * age_band and its size from peak_current.
 */
package com.example.WeatherRadar

import kotlin.ranges.coerceIn
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection

internal suspend fun MainActivity.applyLightningStyle(finalGeoJson: FeatureCollection, ageColors: List<Pair<Double, Int>>) {
    mapLibreMap.getStyle { style ->
        if (style == null) {
            binding.lightningDisplay.text = "Karttavirhe"
            return@getStyle
        }
        style.getSourceAs<GeoJsonSource>("lightning-source")?.setGeoJson(finalGeoJson)
        for (i in 0 until 100) {
            // For example, i = 1 reads color 11 and i = 9 reads color 99. Every i from 10 on is
            // clamped to 99, so ageColors needs at least 100 entries.
            val ageIndex = (i * 99 / 9).coerceIn(0, 99)
            val color = ageColors[ageIndex].second
            val imageId = "lightning-band-$i"
            // An image that already exists is kept, so a later call with other colors does not
            // repaint it.
            if (style.getImage(imageId) == null) {
                val lightningIcon = generateLightningIcon(color)
                style.addImage(imageId, lightningIcon, false)
            }
        }
        // Size depends on the size of peak_current, whatever its sign. For example, −55 lies
        // halfway between −80 (1.7) and −30 (1.5), which gives 1.6.
        style.getLayerAs<SymbolLayer>("lightning-layer")?.setProperties(
            PropertyFactory.iconImage(Expression.get("age_band")),
            PropertyFactory.iconSize(
                Expression.interpolate(
                    Expression.linear(), Expression.get("peak_current"),
                    Expression.literal(-100.0), Expression.literal(2.2f),
                    Expression.literal(-80.0), Expression.literal(1.7f),
                    Expression.literal(-30.0), Expression.literal(1.5f),
                    Expression.literal(0.0), Expression.literal(1.0f),
                    Expression.literal(30.0), Expression.literal(1.5f),
                    Expression.literal(80.0), Expression.literal(1.7f),
                    Expression.literal(100.0), Expression.literal(2.2f)
                )
            )
        )
    }
}
