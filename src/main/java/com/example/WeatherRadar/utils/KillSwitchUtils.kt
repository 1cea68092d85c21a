package com.example.WeatherRadar.utils

import android.content.Context

/** Asks the update host whether the app is switched on. */
object KillSwitchUtils {
    suspend fun isAppActive(context: Context): Boolean = TODO("issue 10: kill switch")
}
