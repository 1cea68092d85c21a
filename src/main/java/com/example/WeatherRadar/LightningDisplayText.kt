/*
 * Builds the multi-line lightning summary shown in binding.lightningDisplay. It counts strikes in
 * the requested minute window, taken from the cached collection, and strikes in the caller's
 * pre-filtered list, each with a cloud-strike percentage. Unless performance mode is on, it also
 * counts rendered strikes inside the visible map rectangle whose epochtime matches a pre-filtered
 * strike. Finally it scans the pre-filtered list for the strike nearest the custom marker, or else
 * the GPS fix, and writes everything to the view.
 */
package com.example.WeatherRadar

import android.graphics.RectF
import com.example.WeatherRadar.LightningUpdateWorker.calculateDistance
import android.util.Log
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay
import org.maplibre.android.style.layers.Property
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * The two inputs are counted separately: cachedCollection gives the minute-window line, and
 * timeFilteredFeatures gives the second line, the visible-area match and the nearest strike. Their
 * totals can therefore differ.
 */
internal suspend fun MainActivity.showLightningDisplay(
        endTime: Instant,
        minutes: Int,
        cachedCollection: FeatureCollection,
        timeFilteredFeatures: List<Feature>
    ) {
        // Suspends the coroutine for 200 ms before any state is read, without blocking the thread.
        delay(200)
        // The window ends at endTime and reaches back the given number of minutes. For example,
        // endTime 12:30 with minutes = 15 gives start 12:15.
        val start = endTime.minus(minutes.toLong(), ChronoUnit.MINUTES)
        val collection = filterStrikesByTimeWindow(cachedCollection, start, endTime)
        // A null feature list counts as empty, so the total becomes 0 and the percentage below
        // falls back to 0.
        val features = collection.features()?.toList() ?: emptyList()
        val totalStrikes = features.size
        
        // Laske pilvisalamojen määrä ja prosentti
        val cloudCloudStrikes = features.count { feature ->
            val cloudIndicator = feature.getNumberProperty("cloud_indicator")?.toInt() ?: 0
            cloudIndicator == 1
        }
        // Integer division truncates the result. For example, 7 cloud strikes out of 9 gives 700 /
        // 9 = 77. A zero total yields 0 instead of dividing by zero.
        val cloudPercentage = if (totalStrikes > 0) (cloudCloudStrikes * 100) / totalStrikes else 0

        
        Log.d("LightningDebug", "Total strikes (full window): $totalStrikes")
        
        // Laske kaikkien salamojen määrä ja pilvisalamojen määrä ja prosentti
        val allStrikes = timeFilteredFeatures.size
        // A strike with no cloud_indicator defaults to 0, so it counts as a ground strike.
        val allCloudCloudStrikes = timeFilteredFeatures.count { feature ->
            val cloudIndicator = feature.getNumberProperty("cloud_indicator")?.toInt() ?: 0
            cloudIndicator == 1
        }
        val allCloudPercentage = if (allStrikes > 0) (allCloudCloudStrikes * 100) / allStrikes else 0
        
        // The log text names 5min/15min, but the label actually shown comes from timeWindow below.
        Log.d("LightningDebug", "Total strikes (5min/15min): $allStrikes")
        
        // Etäisyyslaskenta: joko GPS tai manuaalinen sijainti
        val (closestDistance, closestStrike) = if (isUseCustomLocation && customLocationMarker != null) {
            var minDistance: Double? = null
            var closestStrike: Feature? = null
            customLocationMarker?.let { manual ->
                timeFilteredFeatures.forEach { feature ->
                    val point = feature.geometry() as? Point ?: return@forEach
                    val distance = calculateDistance(
                        manual.latitude, manual.longitude,
                        point.latitude(), point.longitude()
                    )
                    // The strict less-than keeps the first of several equally distant strikes.
                    // minDistance stays null only if no Point feature was found.
                    if (minDistance == null || distance < minDistance!!) {
                        minDistance = distance
                        closestStrike = feature
                    }
                }
            }
            Pair(minDistance, closestStrike)
        } else if (isGpsEnabled && lastLocation != null) {
            // The GPS branch runs the same linear scan from lastLocation.
            var minDistance: Double? = null
            var closestStrike: Feature? = null
            lastLocation?.let { loc ->
                timeFilteredFeatures.forEach { feature ->
                    val point = feature.geometry() as? Point ?: return@forEach
                    val distance = calculateDistance(
                        loc.latitude, loc.longitude,
                        point.latitude(), point.longitude()
                    )
                    if (minDistance == null || distance < minDistance!!) {
                        minDistance = distance
                        closestStrike = feature
                    }
                }
            }
            Pair(minDistance, closestStrike)
        } else {
            Pair(null, null)
        }
        
        // Etäisyyden selite
        val distanceLabel = if (isUseCustomLocation && customLocationMarker != null) {
            "Muk."
        } else {
            "GPS"
        }
        
        // Näkyvän alueen statistiikka vain jos suorituskykytila ei ole päällä
        var visibleStrikes = 0
        var visibleCloudPercentage = 0
        
        // In performance mode the rendered-feature query is skipped entirely. The visible counts
        // stay 0, and the text prints a notice line instead.
        if (!usePerformanceMode) {
            // If the style is not loaded, the elvis operator gives an empty list. A hidden
            // lightning-layer also gives an empty list.
            val visibleFeatures = mapLibreMap.style?.let { style ->
                if (style.getLayer("lightning-layer")?.visibility?.value != Property.VISIBLE) {
                    Log.w("LightningDebug", "Lightning layer not visible")
                    emptyList<Feature>()
                } else {
                    val bounds = mapLibreMap.projection.visibleRegion.latLngBounds
                    val northEast = mapLibreMap.projection.toScreenLocation(bounds.northEast)
                    val southWest = mapLibreMap.projection.toScreenLocation(bounds.southWest)
                    
                    // Screen y grows downward, so the north-east corner usually has the smaller y.
                    // Taking min and max of both corners makes a valid rectangle whatever order
                    // the corners project in.
                    val rectF = RectF(
                        minOf(northEast.x, southWest.x),
                        minOf(northEast.y, southWest.y),
                        maxOf(northEast.x, southWest.x),
                        maxOf(northEast.y, southWest.y)
                    )
                    
                    // Rendered features are matched to timeFilteredFeatures only by equal
                    // epochtime. Each rendered feature is compared against the whole list, and
                    // features without epochtime are dropped.
                    mapLibreMap.queryRenderedFeatures(rectF, "lightning-layer")
                        .filter { feature ->
                            val epochTime = feature.getNumberProperty("epochtime")?.toLong()
                            epochTime != null &&
                                timeFilteredFeatures.any { it.getNumberProperty("epochtime")?.toLong() == epochTime }
                        }
                }
            } ?: emptyList()

            Log.d("LightningDebug", "Visible features: ${visibleFeatures.size}")


            visibleStrikes = visibleFeatures.size
            // Uses the same truncating percentage and zero guard as the other two counts.
            visibleCloudPercentage = if (visibleStrikes > 0) {
                (visibleFeatures.count { feature ->
                    val cloudIndicator = feature.getNumberProperty("cloud_indicator")?.toInt() ?: 0
                    cloudIndicator == 1
                } * 100) / visibleStrikes
            } else {
                0
            }
        }


        // Aikaikkuna: rgb_eview-taso = 15min, muu satelliittitaso = 10min, muuten 5min
        val timeWindow = when {
            // The label depends on the layers. If a satellite layer is selected and satLayer is
            // not rgb_eview, the label is 10min. With rgb_eview it is 15min. With no selected
            // layer it is 5min. The label is display text only and filters nothing.
            satLayer != "msg_fes:rgb_eview" && selectedSatelliteLayer != null -> "10min"
            satLayer == "msg_fes:rgb_eview" && selectedSatelliteLayer != null -> "15min"
            else -> "5min"
        }


        // Muodosta näytettävä teksti
        val displayText = buildString {
            append("$totalStrikes iskua / $minutes min / $cloudPercentage% pilvisalamoita\n")
            append("$allStrikes iskua / $timeWindow / $allCloudPercentage% pilvisalamoita (kaikki)\n")
            if (!usePerformanceMode) {
                append("$visibleStrikes iskua / $timeWindow / $visibleCloudPercentage% pilvisalamoita (näkyvä alue)\n")
            } else {
                append("Ei näkyvän alueen tilastoja (suorituskykytila)\n")
            }
            // The location condition is checked again, so a distance is printed only while a
            // source still exists. If a source exists but no strike was found, the text says "Ei
            // iskuja aikavälillä".
            if (closestDistance != null && closestStrike != null && 
                (isUseCustomLocation && customLocationMarker != null || (isGpsEnabled && lastLocation != null))) {
                val isCloud = closestStrike.getNumberProperty("cloud_indicator")?.toInt() == 1
                val peakCurrent = closestStrike.getNumberProperty("peak_current")?.toDouble() ?: 0.0
                // A missing epochtime defaults to 0, which selects the "Tuntematon aika" text.
                val timestamp = closestStrike.getNumberProperty("epochtime")?.toLong() ?: 0L
                val formattedTime = if (timestamp > 0) {
                    // Epoch seconds are shown as HH:mm:ss in the device's default time zone.
                    Instant.ofEpochSecond(timestamp)
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("HH:mm:ss"))
                } else {
                    "Tuntematon aika"
                }
                // String.format uses the default locale, so 3.456 appears as "3.5 km" or "3,5 km"
                // depending on the device.
                append("Lähin ($distanceLabel): ${String.format("%.1f km", closestDistance)} - ")
                append("${if (isCloud) "Pilvisalama" else "Maasalama"} ")
                append("(${String.format("%.1f kA", peakCurrent)}, $formattedTime)")
            } else if (isUseCustomLocation && customLocationMarker != null || (isGpsEnabled && lastLocation != null)) {
                append("Ei iskuja aikavälillä ($distanceLabel)")
            } else {
                append("Ei sijaintia")
            }
        }

        binding.lightningDisplay.text = displayText
        Log.d("LightningDebug", "Display text: $displayText")
    }
