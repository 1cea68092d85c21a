/*
 * Shows a long toast with a fixed error message on the given activity.
 */
package com.example.WeatherRadar

import android.widget.Toast

class DataErrorToast(
    private val activity: MainActivity
) {

    suspend operator fun invoke() {
        Toast.makeText(
            activity,
            "Virhe datan lataamisessa",
            Toast.LENGTH_LONG
        ).show()
    }
}
