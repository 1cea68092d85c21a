/*
 * Two entry points, a marker tap and a long press, build different menu layouts but both go
 * through wireRadarItems, so they offer the same three products and the eureffin item. A choice
 * dismisses the popup, sets selectedMarker, and then loads the product in lifecycleScope, saving
 * state afterwards.
 */
package com.example.WeatherRadar

import android.widget.PopupWindow
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.example.WeatherRadar.databinding.PopupMenuLayoutBinding
import com.example.WeatherRadar.databinding.PopupRadarMenuBinding
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng

/**
 * Wires a radar's product items: etop, hclass and vrad show that product, and choosing the shown
 * one again, or eureffin, returns to the composite.
 */
private fun MainActivity.wireRadarItems(radarName: String, popup: PopupWindow, eureffin: TextView, items: Map<String, TextView>) {
    fun choose(name: String, type: String) {
        popup.dismiss()
        // A choice made while isSwitchingRadar is already true only closes the popup.
        if (isSwitchingRadar) return
        isSwitchingRadar = true
        selectedMarker = name
        lifecycleScope.launch {
            // saveState waits for handleRadarSelection to finish, because both run in sequence in
            // the same coroutine.
            handleRadarSelection(name, type)
            saveState()
        }
    }
    // Every product item passes the radar this menu was built for, so a choice switches to the
    // tapped or nearest radar.
    items.forEach { (type, item) -> item.setOnClickListener { choose(radarName, type) } }
    eureffin.setOnClickListener {
        // Read into locals so the null check holds for the call; with nothing shown, eureffin only
        // closes the menu.
        val shownName = currentRadarName
        val shownType = currentRadarType
        if (shownName != null && shownType != null) choose(shownName, shownType) else popup.dismiss()
    }
}

/** The product menu of a tapped radar marker. */
fun MainActivity.showRadarMenu(radarName: String, point: LatLng) {
    val menu = PopupRadarMenuBinding.inflate(layoutInflater)
    menu.radarName.text = radarName
    val popup = showMapPopup(menu.root, point) { x, width, y, height, popup ->
        RadarMenuCameraCallback(this, point, x, width, 0f, y, height, 0f, popup)
    }
    // The keys are the product types handed to handleRadarSelection.
    wireRadarItems(radarName, popup, menu.menuItemEureffin, mapOf("etop" to menu.menuItemEtop, "hclass" to menu.menuItemHclass, "vrad" to menu.menuItemVrad))
}

/** The same products, after a long press, for the radar closest to the pressed point. */
fun MainActivity.showLongPressMenu(point: LatLng) {
    // When no radar is found, no menu opens.
    val radarName = findClosestRadar(point)?.first ?: return
    val menu = PopupMenuLayoutBinding.inflate(layoutInflater)
    val popup = showMapPopup(menu.root, point) { x, width, y, height, popup ->
        LongPressMenuCameraCallback(this, point, x, width, 0f, y, height, 0f, popup)
    }
    wireRadarItems(radarName, popup, menu.menuItemEureffin, mapOf("etop" to menu.menuItemEtop, "hclass" to menu.menuItemHclass, "vrad" to menu.menuItemVrad))
}
