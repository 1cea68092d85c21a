package com.example.WeatherRadar

import android.widget.Toast

/**
 * Shows error for ETOP data loading failure.
 */
suspend fun MainActivity.showEtopDataLoadError() {
    // Long toast; the Finnish text reports a failure while loading data.
    Toast.makeText(this@showEtopDataLoadError, "Virhe datan lataamisessa", Toast.LENGTH_LONG).show()
}
