/*
 * Switches the lightning layer from live strikes to a range view. It fetches every strike from the
 * last hours, tags each one with an age band and recolours the layer by those bands. It then
 * writes a count and a cloud-strike summary.
 */
package com.example.WeatherRadar

import android.graphics.Color
import android.view.View
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.geojson.FeatureCollection

/**
 * Shows every strike of the last `hours`, coloured by age in ten bands from red (newest) to blue
 * (oldest), with a summary in the lightning text.
 */
suspend fun MainActivity.displayAllLightning(hours: Int) {
    // The flags are set before anything is fetched, so the range mode is recorded even when no
    // strikes come back.
    isShowingAllLightning = true
    allLightningTimeRangeHours = hours
    val now = Instant.now()
    // The window runs from now minus the given hours up to now. A missing feature list counts as
    // no strikes.
    val strikes = fetchLightningDataForRange(now.minus(hours.toLong(), ChronoUnit.HOURS), now).features().orEmpty()
        .sortedWith(EpochTimeDescendingComparator(now.epochSecond))
    binding.lightningDisplay.visibility = View.VISIBLE
    // With nothing to show, the old strikes are cleared instead of being left on the map.
    if (strikes.isEmpty()) {
        clearLightningSource()
        showNoLightningMessage(hours)
        return
    }
    strikes.forEach { strike ->
        val age = now.epochSecond - (strike.getNumberProperty("epochtime")?.toLong() ?: now.epochSecond)
        // For example, with hours = 1, an age of 1800 s gives 18000 / 3600 = 5, so the band is
        // "lightning-band-5". An age of 3600 s gives 10, which is clamped to band 9. Negative ages
        // clamp to 0.
        strike.addStringProperty("age_band", "lightning-band-${(age * 10 / (hours * 3600L)).coerceIn(0, 9)}")
    }
    // 100 colours from new to old; applyLightningStyle picks every eleventh for its bands.
    val ageColors = (0 until 100).map { i -> i / 99.0 to Color.HSVToColor(floatArrayOf(240f * i / 99, 1f, 1f)) }
    updateLightningData()
    mapLibreMap.style?.getLayer("lightning-layer")?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
    applyLightningStyle(FeatureCollection.fromFeatures(strikes), ageColors)
    // Integer percentage, rounded down. For example, 3 cloud strikes out of 7 give 300 / 7 = 42%.
    val cloud = strikes.count { it.getNumberProperty("cloud_indicator")?.toInt() == 1 } * 100 / strikes.size
    // The first strike in the sorted list is the one reported as the newest.
    val newest = Instant.ofEpochSecond(strikes.first().getNumberProperty("epochtime").toLong())
        .atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss"))
    showLightningDisplayText("${strikes.size} iskua / $hours h / $cloud% pilvisalamoita\nUusin isku: $newest")
    binding.showAllLightningLabel.text = "Kaikki salamat $hours h"
    binding.showAllLightningLabel.visibility = View.VISIBLE
}
