/*
 * Builds map features for one time step and one observation type, then puts them into the GeoJSON
 * source that the observation icon layer draws. On a background dispatcher it picks each station's
 * observation nearest the chosen time and keeps those with valid coordinates and a numeric value.
 * Each kept observation becomes a feature tagged with an icon ID, station ID and value. Back on
 * the caller's context, new features overwrite entries in lastKnownFeatures by station, so
 * stations without fresh data keep their previous feature. Missing icon bitmaps are added to the
 * style, and the merged set is cached and set on the source only once the style and map are ready.
 */
package com.example.WeatherRadar

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

internal suspend fun MainActivity.applyObservationLayer(
    selectedTimeIndex: Int,
    dataType: String,
    style: Style,
    source: GeoJsonSource
) {
    try {
        val timestampStr = timestampsObservations[selectedTimeIndex]
        // A timestamp with no millisecond entry ends the update silently and leaves the map as it
        // was.
        val targetTime = timestampMillis[timestampStr] ?: return
        // Joins time and type, e.g. timestamp T with "t2m" gives "T-t2m"; this names the
        // featureCache entry and the log lines.
        val cacheKey = "$timestampStr-$dataType"

        // 1️⃣ Off-thread: Prepare new features and their icon IDs
        val (filteredObs, newFeatures) = withContext(Dispatchers.Default) {
            // Each station contributes its observation nearest to targetTime, if one lies within
            // 900 000 ms (15 min) of it; a station with none contributes nothing.
            val filtered = stationObservations.mapNotNull { (_, obsList) ->
                obsList
                    .filter { obs -> timestampMillis[obs.time]?.let { kotlin.math.abs(it - targetTime) <= 900_000 } == true }
                    .minByOrNull { observation ->
                        val observationTime = timestampMillis[observation.time] ?: Long.MAX_VALUE
                        kotlin.math.abs(observationTime - targetTime)
                    }
            }
            // Drops NaN positions and points outside longitude -180..180 or latitude -90..90, as
            // well as types other than the four listed and missing or NaN values.
            val feats = filtered.mapNotNull { obs ->
                if (!obs.lon.isNaN() && !obs.lat.isNaN() &&
                    obs.lon in -180.0..180.0 && obs.lat in -90.0..90.0
                ) {
                    val value = when (dataType) {
                        "p_sea" -> obs.p_sea
                        "t2m" -> obs.t2m
                        "wd_10min" -> obs.wd_10min
                        "wg_10min" -> obs.wg_10min
                        else -> null
                    }
                    if (value != null && !(value.isNaN())) {
                        // Stations without an fmisid are keyed by their coordinates, so the same
                        // position reuses one lastKnownFeatures entry across updates.
                        val fmisid = obs.fmisid ?: "${obs.lat}-${obs.lon}"
                        // For wind gust the direction is part of the icon ID because the bitmap
                        // depends on it, and a missing direction is written as 0.
                        val iconId = if (dataType == "wg_10min") {
                            val windDir = obs.wd_10min ?: 0
                            "station-icon-$fmisid-$dataType-$windDir-$timestampStr"
                        } else {
                            "station-icon-$fmisid-$dataType-$timestampStr"
                        }
                        Feature.fromGeometry(Point.fromLngLat(obs.lon, obs.lat)).apply {
                            addStringProperty("icon", iconId)
                            addStringProperty("stationId", fmisid)
                            addNumberProperty("value", value.toFloat())
                        }
                    } else null
                } else null
            }
            // The unfiltered nearest observations are returned too, because step 5 needs them to
            // recover values for new icons.
            Pair(filtered, feats)
        }

        // 2️⃣ Cache new features
        newFeatures.forEach { feature ->
            feature.getStringProperty("stationId")?.let { stationId ->
                lastKnownFeatures[stationId] = feature
            }
        }

        // 3️⃣ Merge: prefer new, fallback to old
        val mergedFeatures = lastKnownFeatures.values.toList()

        // Empty when lastKnownFeatures holds nothing, e.g. on a first call with no usable
        // observations; in that case nothing is drawn.
        if (mergedFeatures.isEmpty()) {
            android.util.Log.w("MainActivity", "No features at all yet for $cacheKey")
            return
        }

        // 4️⃣ Helper to get icon ID for observation
        fun iconIdForObservation(obs: MainActivity.Observation): String {
            // Must build IDs exactly as the feature loop above does, or the lookup below finds no
            // matching observation.
            val fmisid = obs.fmisid ?: "${obs.lat}-${obs.lon}"
            return if (dataType == "wg_10min") {
                val windDir = obs.wd_10min ?: 0
                "station-icon-$fmisid-$dataType-$windDir-$timestampStr"
            } else {
                "station-icon-$fmisid-$dataType-$timestampStr"
            }
        }

        // 5️⃣ Add missing icons before merging in source
        newFeatures.forEach { feature ->
            val iconId = feature.getStringProperty("icon")
            // Only images that the style lacks are drawn, so repeated calls for the same time and
            // type reuse the existing bitmaps.
            if (iconId != null && style.getImage(iconId) == null) {
                // A linear search for each new feature; if two observations yield the same ID, the
                // first one wins.
                val obs = filteredObs.firstOrNull { iconIdForObservation(it) == iconId }
                val value = when (dataType) {
                    "p_sea" -> obs?.p_sea
                    "t2m" -> obs?.t2m
                    "wd_10min" -> obs?.wd_10min
                    "wg_10min" -> obs?.wg_10min
                    else -> null
                }
                // If the style or map is not ready, no icon is added, and these features stay
                // without an image until a later call adds one.
                if (value != null && !value.isNaN() &&
                    style.isFullyLoaded && this.isMapInitialized
                ) {
                    val windDir = if (dataType == "wg_10min") obs?.wd_10min else null
                    val bitmap = createStationIcon(dataType, value, windDir)
                    style.addImage(iconId, bitmap)
                }
            }
        }

        // 6️⃣ Update map only if style is loaded
        if (style.isFullyLoaded && this.isMapInitialized) {
            // The cache stores the merged list, carried-over stations included, under this
            // time-and-type key.
            featureCache[cacheKey] = mergedFeatures
            source.setGeoJson(FeatureCollection.fromFeatures(mergedFeatures))
            style.getLayer("observation-icon-layer")?.setProperties(PropertyFactory.visibility("visible"))
            mapLibreMap.triggerRepaint()
            // The carried-over count is merged minus new, e.g. 40 merged and 35 new logs 5 carried
            // over.
            android.util.Log.d("MainActivity", "Updated ${mergedFeatures.size} merged features for $cacheKey (${newFeatures.size} new, ${mergedFeatures.size - newFeatures.size} carried over)")
        }

    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being logged as an error by
        // the catch below.
        throw e
    } catch (e: Exception) {
        android.util.Log.e("MainActivity", "Error updating observation layer: ${e.message}", e)
    }
}
