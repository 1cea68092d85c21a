/*
 * Shows the progress bar on every call, but the loading toast only once, as tracked by
 * hasShownLoadingToast.
 */
package com.example.WeatherRadar

import android.widget.Toast

fun MainActivity.showLoadingIndicator() {
    if (!hasShownLoadingToast) {
        Toast.makeText(this, "Ladataan tietoja...", Toast.LENGTH_SHORT).show()
        hasShownLoadingToast = true
    }
    binding.loadingProgress.visibility = android.view.View.VISIBLE
}
