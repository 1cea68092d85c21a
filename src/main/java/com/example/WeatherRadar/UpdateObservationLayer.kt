/*
 * Draws weather-station values on the map as bitmaps. updateObservationLayer either hides the icon
 * layer or leaves the drawing to applyObservationLayer. createStationIcon renders one label bitmap
 * per type, value and wind direction and caches it.
 */
package com.example.WeatherRadar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory

/** The observation types the chooser offers, with their names in the menu. */
internal val observationTypeTitles = linkedMapOf(
    "t2m" to "Lämpötila",
    "p_sea" to "Ilmanpaine",
    "wd_10min" to "Tuulen suunta",
    "wg_10min" to "Tuulenpuuskat",
    "off" to "Ei havaintoja",
)

/** Shows each station's value of dataType at observation time `index` as an icon; "off" hides them. */
suspend fun MainActivity.updateObservationLayer(style: Style, observations: List<MainActivity.Observation>, dataType: String, index: Int) {
    val source = iconOverlaySource(style, "observation-source", "observation-icon-layer")
    // "off" hides the layer without clearing its source.
    if (dataType == "off") {
        style.getLayer("observation-icon-layer")?.setProperties(PropertyFactory.visibility(Property.NONE))
        return
    }
    applyObservationLayer(index, dataType, style, source)
}

/** A station's label: its value with the unit, and for winds an arrow that points where the wind blows. */
fun MainActivity.createStationIcon(dataType: String, value: Double, windDir: Double?): Bitmap =
    iconCache.getOrPut("$dataType-$value-$windDir") {
        // Every other type, wd_10min included, shows whole degrees.
        val text = when (dataType) {
            "t2m" -> String.format("%.1f °C", value)
            "p_sea" -> String.format("%.0f hPa", value)
            "wg_10min" -> String.format("%.1f m/s", value)
            else -> String.format("%.0f°", value)
        }
        // For wd_10min the value itself is the direction; other types use windDir, and null gives
        // no arrow.
        val direction = if (dataType == "wd_10min") value else windDir
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 28f; color = Color.BLACK }
        val arrow = if (direction != null) 36 else 0
        // Width is the text width plus 6 px padding on each side plus a 36 px arrow area. For
        // example, 60 px of text with an arrow gives 108 px. Height is fixed at 40.
        val bitmap = Bitmap.createBitmap(paint.measureText(text).toInt() + 12 + arrow, 40, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawRoundRect(0f, 0f, bitmap.width.toFloat(), 40f, 8f, 8f, Paint().apply { color = Color.argb(220, 255, 255, 255) })
            // Baseline at y 30 in the 40 px box, 6 px in from the left.
            drawText(text, 6f, 30f, paint)
            if (direction != null) {
                // Wind direction is where the wind comes from, so the arrow points the other way.
                rotate((direction + 180).toFloat(), bitmap.width - 18f, 20f)
                drawPath(Path().apply {
                    // The tip sits at the top of the area's centre line and the base runs 10 px to
                    // each side at y 34, so unrotated the arrow points up.
                    moveTo(bitmap.width - 18f, 4f)
                    lineTo(bitmap.width - 8f, 34f)
                    lineTo(bitmap.width - 28f, 34f)
                    close()
                }, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(21, 101, 192) })
            }
        }
        bitmap
    }
