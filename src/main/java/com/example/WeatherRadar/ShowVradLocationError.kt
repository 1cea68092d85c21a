/*
 * Shows a fixed, short-duration toast on the activity's context.
 */
package com.example.WeatherRadar

import android.widget.Toast

internal suspend fun MainActivity.showVradLocationError() {
    Toast.makeText(this, "Virheellinen sijainti tai tutkavirhe", Toast.LENGTH_SHORT).show()
}
