/*
 * Turns the selected radar and product into the WMS layer name that the frame, prefetch and
 * feature-info requests ask for. A few site and product pairs have fixed names; others are
 * composed from the radar's WMS name. For example, a WMS name "abc" with "etop" gives
 * "abc_etop_20", and with "vrad" gives "abc_vrad".
 */
package com.example.WeatherRadar

/** The WMS layer of a radar's product; radars without their own name use their WMS name and the product. */
internal fun radarLayerName(layerName: String?, radarName: String, type: String): String =
    when (radarName to type) {
        "Vihti" to "vrad" -> "vihti_vrad_4deg"
        "Kankaanpää" to "hclass" -> "radar_kankaanpaa_hclass_3067"
        "Kankaanpää" to "etop" -> "radar_kankaanpaa_etop-2_3067"
        "Kankaanpää" to "vrad" -> "radar_kankaanpaa_vrad_3067"
        "Nurmes" to "vrad" -> "nurmes_vrad"
        "Kaunispää" to "etop" -> "radar_etop_fikau_dbzh"
        else -> "${layerName}_$type${if (type == "etop") "_20" else ""}"
    }

/** The WMS layer shown now: the selected radar's product, or the national composite. */
fun MainActivity.getCurrentLayerName(): String {
    // With no radar or no product selected, the national composite is shown.
    val radarName = currentRadarName ?: return "suomi_dbz_eureffin"
    val type = currentRadarType ?: return "suomi_dbz_eureffin"
    return radarLayerName(radarWmsNames[radarName], radarName, type)
}
