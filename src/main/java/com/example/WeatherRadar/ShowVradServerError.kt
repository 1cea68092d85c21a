/*
 * Shows a fixed, long-duration toast on the activity's context.
 */
package com.example.WeatherRadar

import android.widget.Toast

internal suspend fun MainActivity.showVradServerError() {
    Toast.makeText(this, "Virhe palvelimelta (FMI)", Toast.LENGTH_LONG).show()
}
