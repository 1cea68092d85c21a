/*
 * Asks KillSwitchUtils whether the app may run and, if it may not, shows a dialog that cannot be
 * cancelled and whose only button finishes the activity.
 */
package com.example.WeatherRadar

import android.app.AlertDialog
import com.example.WeatherRadar.utils.KillSwitchUtils

suspend fun MainActivity.checkAppActive() {
    val isActive = KillSwitchUtils.isAppActive(this)
    if (!isActive) {
        AlertDialog.Builder(this)
            .setTitle("Sovellus ei ole käytettävissä")
            .setMessage("Sovellus on tilapäisesti pois käytöstä. Yritä myöhemmin uudelleen.")
            .setPositiveButton("OK") { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }
}
