/*
 * Registers the strike images for the live view and tints age-coloured icons for range views. The
 * live images are named "0" and "1" so that the live symbol layer's "{cloud_indicator}" token
 * picks them directly.
 */
package com.example.WeatherRadar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

/** The live strike images "0" (ground) and "1" (cloud): icons, or dots when lightningIconToggle is on. */
fun MainActivity.setLightningIcons() {
    val style = mapLibreMap.style ?: return
    // The dots drawable is chosen instead of the icon when useLightningDots is set, under the same
    // image name, so the layer needs no change.
    style.addImage("0", BitmapFactory.decodeResource(resources, if (useLightningDots) R.drawable.ic_lightning_cg_dot else R.drawable.ic_lightning_ground))
    style.addImage("1", BitmapFactory.decodeResource(resources, if (useLightningDots) R.drawable.ic_lightning_cc_dot else R.drawable.ic_lightning_cloud))
}

/** A range view's strike icon in the colour of its age: the fill tinted over a dark backdrop. */
fun MainActivity.generateLightningIcon(color: Int): Bitmap {
    val backdrop = BitmapFactory.decodeResource(resources, R.drawable.ic_lightning_icon_historical)
    val fill = BitmapFactory.decodeResource(resources, R.drawable.ic_lightning_icon_fill)
    // The result takes the backdrop's size, and both bitmaps are drawn at the origin.
    val icon = Bitmap.createBitmap(backdrop.width, backdrop.height, Bitmap.Config.ARGB_8888)
    Canvas(icon).apply {
        // With SRC_IN, the bitmap's shape is kept and its colours are replaced by the filter
        // colour. Here that colour is semi-transparent black, which gives a dark outline.
        drawBitmap(backdrop, 0f, 0f, Paint().apply { colorFilter = PorterDuffColorFilter(0x99000000.toInt(), PorterDuff.Mode.SRC_IN) })
        // The fill is drawn second, so the age colour lies on top of the dark backdrop.
        drawBitmap(fill, 0f, 0f, Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) })
    }
    return icon
}
