package com.example.WeatherRadar

import android.widget.Toast

/**
 * Shows ETOP FMI server error.
 */
suspend fun MainActivity.showEtopServerError() {
    // Long toast; the Finnish text reports an error from the FMI server.
    Toast.makeText(this@showEtopServerError, "Virhe palvelimelta (FMI)", Toast.LENGTH_LONG).show()
}
