package com.example.WeatherRadar

import android.graphics.Bitmap
import android.graphics.PointF
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.geojson.FeatureCollection
import java.time.Instant

// Members that later issues give their behaviour; each moves to its own file when it gets it.

fun MainActivity.scheduleBackgroundUpdates(): Unit = TODO("issue 10: background updates")
