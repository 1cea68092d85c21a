/*
 * Defines the symbol properties of the live lightning layer and puts them back after a range view.
 * The size interpolates linearly on peak_current and is symmetric about 0: for example, −20 kA
 * lies between the −30 (1.3) and −10 (1.2) stops, so it gets 1.25. Values beyond ±100 stay at 1.6.
 */
package com.example.WeatherRadar

import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.PropertyValue

/** The live strike icon: the image named by the strike's cloud_indicator ("0" ground, "1" cloud), sized by peak current. */
internal fun liveLightningProperties(): Array<PropertyValue<*>> = arrayOf(
    PropertyFactory.iconImage("{cloud_indicator}"),
    PropertyFactory.iconSize(
        Expression.interpolate(
            Expression.linear(),
            Expression.get("peak_current"),
            Expression.literal(-100.0),
            Expression.literal(1.6f),
            Expression.literal(-80.0),
            Expression.literal(1.5f),
            Expression.literal(-50.0),
            Expression.literal(1.4f),
            Expression.literal(-30.0),
            Expression.literal(1.3f),
            Expression.literal(-10.0),
            Expression.literal(1.2f),
            Expression.literal(0.0),
            Expression.literal(1.0f),
            Expression.literal(10.0),
            Expression.literal(1.2f),
            Expression.literal(30.0),
            Expression.literal(1.3f),
            Expression.literal(50.0),
            Expression.literal(1.4f),
            Expression.literal(80.0),
            Expression.literal(1.5f),
            Expression.literal(100.0),
            Expression.literal(1.6f)
        )
    )
)

/** Puts the lightning layer back to live strikes after an age-coloured range view. */
fun MainActivity.resetLightningLayerToLive() {
    // The range label is hidden before the readiness check, so it goes away even when the map is
    // not ready.
    binding.showAllLightningLabel.visibility = android.view.View.GONE
    if (!isMapInitialized) return
    // The properties are spread into setProperties, and they replace the age-colour styling of
    // displayAllLightning.
    mapLibreMap.style?.getLayer("lightning-layer")?.setProperties(*liveLightningProperties())
}
