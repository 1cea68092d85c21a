/*
 * Shows a long toast telling the user that data loading failed.
 */
package com.example.WeatherRadar

import android.widget.Toast

fun MainActivity.showEureffinFetchError() {
    Toast.makeText(this, "Virhe datan lataamisessa", Toast.LENGTH_LONG).show()
}
