/*
 * Registers background refresh work with WorkManager under a unique name, so that repeated calls
 * keep a single periodic job.
 */
package com.example.WeatherRadar

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Checks for new radar frames in the background every update interval (WorkManager runs periodic
 * work at most every 15 minutes), and the lightning notifications when they are on.
 */
fun MainActivity.scheduleBackgroundUpdates() {
    // The interval is in minutes, and the work runs only while a network connection is available.
    val request = PeriodicWorkRequestBuilder<WeatherUpdateWorker>(updateInterval, TimeUnit.MINUTES)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setInitialDelay(updateInterval, TimeUnit.MINUTES) // the app has just loaded the frames itself
        .addTag("WeatherUpdateWorker")
        .build()
    // UPDATE keeps the existing job, and its schedule, and applies the new interval and
    // constraints to it, instead of starting a second job.
    WorkManager.getInstance(this).enqueueUniquePeriodicWork("weather_update", ExistingPeriodicWorkPolicy.UPDATE, request)
    // Lightning work is only scheduled here. Turning notifications off does not cancel it in this
    // function.
    if (isNotificationsEnabled) LightningUpdateWorker.schedule(this)
}
