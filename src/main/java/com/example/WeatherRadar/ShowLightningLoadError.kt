/*
 * Reports a failed lightning load both as a short toast and in the lightning status view.
 */
package com.example.WeatherRadar

import android.widget.Toast

internal suspend fun MainActivity.showLightningLoadError() {
    Toast.makeText(this, "Virhe salamadatan latauksessa", Toast.LENGTH_SHORT).show()
    binding.lightningDisplay.text = "Virhe salamadatan latauksessa"
}
