/*
 * Runs a self-rescheduling background check that fetches recent lightning strikes, finds the
 * nearest new one within the user's chosen distance and posts a notification for it. schedule
 * enqueues a one-time UpdateCheckWorker under a unique name after a delay read from preferences.
 * Each run then enqueues its successor through scheduleNextWork, so the chain lasts only as long
 * as every run path reschedules. A run reads its settings, resolves a location, fetches and parses
 * the strike XML into GeoJSON features, and compares distances with the haversine formula. Shared
 * preferences carry all state between runs: the settings, a cached location fix and the set of
 * strike times already notified, which is emptied every 30 minutes.
 */
package com.example.WeatherRadar

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import java.io.StringReader
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Holds process-wide state for every caller, including the notificationId counter, which therefore
 * restarts from zero in each new process.
 */
object LightningUpdateWorker {
    private const val TAG = "LightningUpdateWorker"
    /**
     * Unique work name shared by schedule, scheduleNextWork and cancel. Both schedulers use
     * REPLACE under this name, so at most one pending check exists and each new call pushes the
     * next run a full interval from now.
     */
    private const val WORK_NAME = "lightning_update_check"
    private const val CHANNEL_ID = "LightningWorkerAlerts"
    private const val PREFS_NAME = "WeatherRadarPrefs"
    /**
     * Preference key for the string set of strike epoch seconds already notified, so a strike is
     * identified only by the second it occurred in.
     */
    private const val KEY_NOTIFIED_STRIKES = "notified_strikes"
    private const val KEY_USE_CUSTOM_LOCATION = "use_custom_location"
    private const val KEY_CUSTOM_LOCATION_LAT = "custom_location_lat"
    private const val KEY_CUSTOM_LOCATION_LON = "custom_location_lon"
    private const val DEFAULT_CHECK_INTERVAL = 1L // Fallback in minutes
    private const val NOTIFICATION_RESET_WINDOW = 30 * 60 * 1000L // 30 minutes in milliseconds
    /**
     * Formats strike times as hours, minutes and seconds in the device's default time zone, with
     * no date part.
     */
    private val notificationDateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /**
     * Repeated calls do nothing beyond a log line, because the channel is only created when it is
     * missing.
     */
    fun initialize(context: Context) {
        createNotificationChannel(context)
    }

    /**
     * Starts the check chain. The stored interval is clamped before use: a stored 0 becomes 1
     * minute (60,000 ms) and a stored 15 becomes 10 minutes (600,000 ms), so the first run is
     * never sooner than one minute away.
     */
    fun schedule(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Read update_interval in minutes, coerce to 1-10 minutes
        val storedInterval = prefs.getLong("update_interval", DEFAULT_CHECK_INTERVAL)
        val updateInterval = storedInterval.coerceIn(1L, 10L) // Between 1-10 minutes
        val intervalMillis = updateInterval * 60 * 1000L

        // Work waits for a network connection, since every run that gets past the settings checks
        // fetches strike data over HTTP.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The backoff applies when doWork returns retry; it starts at 10 seconds and doubles on
        // each further retry.
        val workRequest = OneTimeWorkRequestBuilder<UpdateCheckWorker>()
            .setConstraints(constraints)
            .setInitialDelay(intervalMillis, TimeUnit.MILLISECONDS) // Schedule next run after interval
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS) // Retry quickly on failure
            .build()

        // REPLACE cancels any pending or running request with this name, so calling schedule
        // repeatedly restarts the countdown instead of stacking runs.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE, // Replace any existing work
            workRequest
        )
        Log.d(TAG, "Scheduled one-time worker at ${System.currentTimeMillis()} with interval $updateInterval minutes")
    }

    /**
     * Stops the chain by cancelling the one unique request. Because each run schedules its own
     * successor, nothing runs again until schedule is called.
     */
    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        Log.d(TAG, "Canceled worker")
    }

    private fun createNotificationChannel(context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // Channel settings apply only when the channel does not exist yet, so editing the name,
        // importance or flags below will not change a channel already created on a device.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            val name = "Lightning Worker Alerts"
            val descriptionText = "Notifications for lightning strikes from worker"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                setBypassDnd(true)
            }
            notificationManager.createNotificationChannel(channel)
            Log.d(TAG, "Notification channel $CHANNEL_ID created")
        } else {
            Log.d(TAG, "Notification channel $CHANNEL_ID already exists")
        }
    }

    /**
     * Opens the system screen that asks to exempt this package from battery optimizations.
     * NEW_TASK lets a non-activity context start it, and a failure to launch is only logged.
     */
    fun requestBatteryOptimizationExemption(context: Context) {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${context.packageName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            context.startActivity(intent)
            Log.d(TAG, "Requested battery optimization exemption")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start battery optimization exemption: ${e.message}")
        }
    }

    /**
     * Shows the exemption prompt only when a custom location is in use; with device location
     * nothing is shown.
     */
    fun promptForBatteryOptimization(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val useCustomLocation = prefs.getBoolean(KEY_USE_CUSTOM_LOCATION, false)

        if (useCustomLocation) {
            AlertDialog.Builder(context)
                .setTitle("Improve Background Updates")
                .setMessage("For reliable lightning updates in the background, consider disabling battery optimizations.")
                .setPositiveButton("Go to Settings") { _, _ ->
                    requestBatteryOptimizationExemption(context)
                }
                .setNegativeButton("Skip", null)
                .show()
        }
    }

    /**
     * Builds the same request as schedule from the current preference value, so an interval
     * changed between runs takes effect at the next rescheduling. doWork calls it on every exit
     * path, failures included, to keep the one-time chain going.
     */
    private fun scheduleNextWork(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Read update_interval in minutes
        val storedInterval = prefs.getLong("update_interval", DEFAULT_CHECK_INTERVAL)
        val updateInterval = storedInterval.coerceIn(1L, 10L) // Between 1-10 minutes
        val intervalMillis = updateInterval * 60 * 1000L

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workRequest = OneTimeWorkRequestBuilder<UpdateCheckWorker>()
            .setConstraints(constraints)
            .setInitialDelay(intervalMillis, TimeUnit.MILLISECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
        Log.d(TAG, "Scheduled next work at ${System.currentTimeMillis()} in $updateInterval minutes")
    }

    /**
     * Resolves the location for distance checks in this order: the custom point when that setting
     * is on, otherwise the fused provider's last known fix, otherwise a cached fix from
     * getStoredLocation. With custom location on, no fallback is tried, so an unset custom point
     * yields null.
     */
    private suspend fun getLastLocation(context: Context): Location? {
        return withContext(Dispatchers.IO) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val useCustomLocation = prefs.getBoolean(KEY_USE_CUSTOM_LOCATION, false)

            if (useCustomLocation) {
                val customLat = prefs.getFloat(KEY_CUSTOM_LOCATION_LAT, 0f).toDouble()
                val customLon = prefs.getFloat(KEY_CUSTOM_LOCATION_LON, 0f).toDouble()
                // Zero is the preference default, so either coordinate being exactly 0.0 counts as
                // unset; for example, lat 60.2 with lon 0.0 returns null.
                if (customLat != 0.0 && customLon != 0.0) {
                    Location("custom").apply {
                        latitude = customLat
                        longitude = customLon
                    }.also {
                        Log.d(TAG, "Using custom location: lat=${it.latitude}, lon=${it.longitude}")
                    }
                } else {
                    Log.e(TAG, "Invalid custom location: lat=$customLat, lon=$customLon")
                    null
                }
            } else {
                // Without fine location permission the fused client is never called, and the
                // cached fix is the only source.
                if (ActivityCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Log.w(TAG, "Location permission not granted, attempting fallback")
                    return@withContext getStoredLocation(context)
                }
                val fusedLocationClient: FusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(context)
                try {
                    // lastLocation returns only a fix the system already holds, and it may be
                    // null; await suspends until the Play services task completes.
                    val location = fusedLocationClient.lastLocation.await()
                    if (location != null) {
                        // commit writes synchronously, so the cached fix and its time are on disk
                        // before the run continues. last_location_time is what getStoredLocation
                        // measures the cache's age against.
                        prefs.edit()
                            .putFloat("last_location_lat", location.latitude.toFloat())
                            .putFloat("last_location_lon", location.longitude.toFloat())
                            .putLong("last_location_time", System.currentTimeMillis())
                            .commit()
                        Log.d(TAG, "Got fresh location: lat=${location.latitude}, lon=${location.longitude}")
                        location
                    } else {
                        Log.w(TAG, "No fresh location available, using stored location")
                        getStoredLocation(context)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get location: ${e.message}, using stored location")
                    getStoredLocation(context)
                }
            }
        }
    }

    /**
     * Returns the cached fix when both coordinates are non-zero and it was saved less than an hour
     * ago: saved 45 minutes ago it is used, saved 61 minutes ago the result is null. The
     * coordinates were stored as floats, so the returned fix has float precision.
     */
    private fun getStoredLocation(context: Context): Location? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastLat = prefs.getFloat("last_location_lat", 0f).toDouble()
        val lastLon = prefs.getFloat("last_location_lon", 0f).toDouble()
        val lastTime = prefs.getLong("last_location_time", 0L)
        val maxAge = 60 * 60 * 1000L // 1 hour
        return if (lastLat != 0.0 && lastLon != 0.0 && (System.currentTimeMillis() - lastTime) < maxAge) {
            Location("stored").apply {
                latitude = lastLat
                longitude = lastLon
            }
        } else {
            null
        }.also {
            if (it != null) Log.d(TAG, "Using stored location: lat=${it.latitude}, lon=${it.longitude}, age=${(System.currentTimeMillis() - lastTime) / 1000}s")
            else Log.w(TAG, "No valid stored location available")
        }
    }

    /**
     * Great-circle distance in kilometres by the haversine formula on a sphere of radius 6371 km.
     * Two points one degree of latitude apart on the same meridian give dLat ≈ 0.017453 rad, a ≈
     * 7.615e-5, c ≈ 0.017453 and a result of about 111.2 km.
     */
    internal fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0 // Earth's radius in km
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians, which the radius
        // turns into an arc length.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return r * c
    }

    /**
     * Any failure, such as a bad timestamp, a network error or a parse error, returns an empty
     * collection, so the caller sees "no strikes" rather than an exception.
     */
    private suspend fun fetchLightningData(
        timestamp: String,
        context: Context
    ): FeatureCollection {
        return withContext(Dispatchers.IO) {
            try {
                // Round down to the 5-minute mark and query a window around it
                val instant = Instant.parse(timestamp)
                val zonedDateTime = instant.atZone(ZoneId.of("UTC"))
                // For example, timestamp 12:07:42Z gives roundedMinute 5 and roundedTime 12:05:00,
                // so startTime is 12:02:00 and endTime 12:15:00. That makes a 13-minute query
                // window whose end can lie after the current time.
                val roundedMinute = (zonedDateTime.minute / 5) * 5
                val roundedTime = zonedDateTime.withMinute(roundedMinute).withSecond(0).withNano(0)
                val endTime = roundedTime.plusMinutes(10).format(DateTimeFormatter.ISO_INSTANT)
                val startTime = roundedTime.minusMinutes(3).format(DateTimeFormatter.ISO_INSTANT)

                // Fixed bounding box sent as the bbox query parameter; strikes outside it are
                // never fetched, whatever the user's location or distance setting.
                val bbox = "13.623047,56.800878,43.154297,69.990535"
                val baseUrl = "https://opendata.fmi.fi/wfs?service=WFS&version=2.0.0&request=getFeature&storedquery_id=fmi::observations::lightning::multipointcoverage"
                val url = "$baseUrl&bbox=$bbox&starttime=$startTime&endtime=$endTime"
                Log.d(TAG, "Fetching lightning data: $url")

                // readText performs a blocking GET, which is why the function switches to
                // Dispatchers.IO.
                val response = URL(url).readText()
                Log.d(TAG, "Lightning response length: ${response.length}")

                parseLightningXml(response)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to fetch lightning data: ${e.message}")
                FeatureCollection.fromFeatures(emptyList())
            }
        }
    }

    /** Parses FMI's lightning multipointcoverage into strike features. */
    internal fun parseLightningXml(response: String): FeatureCollection {
        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser().apply {
            // Namespace processing is enabled so that parser.namespace returns the URIs compared
            // below; without it those comparisons would not match.
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            setInput(StringReader(response))
        }

        val features = mutableListOf<Feature>()
        // positions and tuples hold the text lines of one coverage and pair up by index: line i of
        // positions describes the same strike as line i of tuples.
        var positions: List<String>? = null
        var tuples: List<String>? = null
        var isInMultiPointCoverage = false

        var eventType: Int = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    val tagName = parser.name
                    val namespace = parser.namespace
                    when {
                        tagName == "MultiPointCoverage" && namespace == "http://www.opengis.net/gmlcov/1.0" -> {
                            isInMultiPointCoverage = true
                        }
                        isInMultiPointCoverage && tagName == "positions" && namespace == "http://www.opengis.net/gmlcov/1.0" -> {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag. Each non-empty trimmed line becomes one entry, such as a
                            // position line "61.5 23.8 1000" with latitude, then longitude, then
                            // epoch seconds.
                            positions = parser.nextText().trim().split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                            Log.d(TAG, "Found ${positions?.size ?: 0} position entries")
                        }
                        isInMultiPointCoverage && tagName == "doubleOrNilReasonTupleList" && namespace == "http://www.opengis.net/gml/3.2" -> {
                            tuples = parser.nextText().trim().split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                            Log.d(TAG, "Found ${tuples?.size ?: 0} tuple entries")
                        }
                    }
                }
                // Features are built only when the coverage closes, because both lists must have
                // been read before they can be paired.
                XmlPullParser.END_TAG -> {
                    if (parser.name == "MultiPointCoverage" && parser.namespace == "http://www.opengis.net/gmlcov/1.0") {
                        if (positions != null && tuples != null) {
                            // Lists of unequal length are dropped whole with an error log rather
                            // than partly paired.
                            if (positions.size == tuples.size) {
                                positions.forEachIndexed { index, posString ->
                                    val posParts = posString.split(" ").map { it.trim() }.filter { it.isNotEmpty() }
                                    val tupleString = tuples.getOrNull(index)
                                    val tupleParts = tupleString?.split(" ")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: listOf()
                                    // A pair needs at least 3 position parts and 4 tuple parts.
                                    // Tuple part 0 is multiplicity, part 1 is peak current and
                                    // part 2 is the cloud indicator; part 3 must be present but is
                                    // not read.
                                    if (posParts.size >= 3 && tupleParts.size >= 4) {
                                        val lat = posParts[0].toDoubleOrNull()
                                        val lon = posParts[1].toDoubleOrNull()
                                        val epochTime = posParts[2].toLongOrNull()
                                        val multiplicity = tupleParts[0].toIntOrNull()
                                        val peakCurrent = tupleParts[1].toDoubleOrNull()
                                        val cloudIndicator = tupleParts[2].toIntOrNull()
                                        // peakCurrent is not required and is stored as 0.0 when it
                                        // fails to parse. Any other field that fails to parse
                                        // drops the strike with a warning.
                                        if (lat != null && lon != null && cloudIndicator != null && multiplicity != null && epochTime != null) {
                                            // Point.fromLngLat takes longitude first, the reverse
                                            // of the order in the position line.
                                            val feature = Feature.fromGeometry(Point.fromLngLat(lon, lat))
                                            feature.addNumberProperty("cloud_indicator", cloudIndicator)
                                            feature.addNumberProperty("multiplicity", multiplicity)
                                            feature.addNumberProperty("peak_current", peakCurrent ?: 0.0)
                                            feature.addNumberProperty("epochtime", epochTime)
                                            features.add(feature)
                                            Log.d(TAG, "Added feature: lat=$lat, lon=$lon, cloud_indicator=$cloudIndicator, epochtime=$epochTime, multiplicity=$multiplicity, peak_current=$peakCurrent")
                                        } else {
                                            Log.w(TAG, "Invalid feature data: lat=$lat, lon=$lon, epochTime=$epochTime, cloud=$cloudIndicator, multiplicity=$multiplicity, peakCurrent=$peakCurrent")
                                        }
                                    } else {
                                        Log.w(TAG, "Invalid feature parts: posParts=$posParts, tupleParts=$tupleParts")
                                    }
                                }
                                Log.d(TAG, "Parsed ${features.size} lightning features")
                            } else {
                                Log.e(TAG, "Mismatched positions (${positions.size}) and tuples (${tuples.size})")
                            }
                            // The lists are cleared and the flag reset only when both lists were
                            // found, so a later coverage in the same document starts fresh.
                            // Features from every coverage gather into one collection.
                            positions = null
                            tuples = null
                            isInMultiPointCoverage = false
                        }
                    }
                }
            }
            eventType = parser.next()
        }
        return FeatureCollection.fromFeatures(features)
    }

    /**
     * Posts one notification for a strike showing its time, distance, kind and peak current;
     * multiplicity is accepted but not shown. Returns silently when notification permission is
     * missing.
     */
    private fun sendNotification(
        context: Context,
        distance: Double,
        cloudIndicator: Int,
        multiplicity: Int,
        peakCurrent: Double,
        epochTime: Long
    ) {
        if (ActivityCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "Notification permission not granted")
            return
        }
        // Ensures the channel exists even if initialize never ran in this process.
        createNotificationChannel(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Tapping the notification opens MainActivity; CLEAR_TOP brings an existing instance
        // forward by clearing the activities above it.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // epochTime here is in milliseconds; the worker converts the stored seconds before
        // calling.
        val timestamp = try {
            notificationDateFormat.format(Date(epochTime))
        } catch (e: Exception) {
            "Unknown time"
        }
        // A cloudIndicator of 1 selects the first label and any other value the second. Distance
        // and peak current are shown with one decimal, so 12.345 km appears as 12.3.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_lightning_ground_notification)
            .setContentTitle("Salama havaittu")
            .setContentText("Aika: $timestamp, Etäisyys: ${"%.1f".format(distance)} km - ${if (cloudIndicator == 1) "Pilvisalama" else "Maasalama"} (${"%.1f".format(peakCurrent)} kA)")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        val notification = builder.build()
        try {
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            // Each notification takes the next id, so successive strikes show as separate
            // notifications instead of replacing one another.
            notificationManager.notify(notificationId++, notification)
            Log.d(TAG, "Sent notification for strike at ${"%.1f".format(distance)} km at $timestamp")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send notification: ${e.message}")
        }
    }

    /**
     * Notification id counter; it starts at 0 in each process and only grows.
     */
    private var notificationId = 0

    /**
     * Performs one check and enqueues the next one before finishing.
     */
    class UpdateCheckWorker(
        appContext: Context,
        params: WorkerParameters
    ) : CoroutineWorker(appContext, params) {
        /**
         * Returns success when notifications are off or the check completes, and retry when no
         * location is found or anything throws. Every path calls scheduleNextWork before
         * returning.
         */
        override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
            try {
                val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val isGpsEnabled = prefs.getBoolean("gps_enabled", false)
                val isNotificationsEnabled = prefs.getBoolean("notifications_enabled", false)
                val useCustomLocation = prefs.getBoolean(KEY_USE_CUSTOM_LOCATION, false)
                // Distance threshold in kilometres, 100 when unset.
                val notificationDistance = prefs.getFloat("notification_distance", 100.0f).toDouble()

                // Check and clear notified strikes if window expired
                val lastResetTime = prefs.getLong("last_reset_time", 0L)
                val currentTime = System.currentTimeMillis()
                val editor = prefs.edit()
                // The notified set is cleared once it is more than 30 minutes old; last_run_time
                // records each run.
                if (currentTime - lastResetTime > NOTIFICATION_RESET_WINDOW) {
                    // With last_reset_time at its default 0, the first run always clears the set.
                    // After that it is cleared once more than 30 minutes (1,800,000 ms) have
                    // passed since the last clear: a clear at 10:00 followed by a run at 10:31
                    // clears again.
                    editor.putStringSet(KEY_NOTIFIED_STRIKES, emptySet())
                    editor.putLong("last_reset_time", currentTime)
                    editor.commit()
                    Log.d(TAG, "Cleared notified strikes due to exceeding 30-minute window")
                } else {
                    editor.putLong("last_run_time", currentTime)
                    editor.commit()
                }

                Log.d(TAG, "Worker running at $currentTime: gps=$isGpsEnabled, notifications=$isNotificationsEnabled, custom=$useCustomLocation, distance=$notificationDistance")

                // With notifications off, the location and network work is skipped, but the chain
                // is still rescheduled.
                if (!isNotificationsEnabled) {
                    Log.d(TAG, "Notifications disabled, skipping")
                    scheduleNextWork(applicationContext)
                    return@withContext Result.success()
                }

                val location = getLastLocation(applicationContext)
                if (location == null) {
                    Log.e(TAG, "Failed to get location at $currentTime")
                    scheduleNextWork(applicationContext)
                    return@withContext Result.retry()
                }
                Log.d(TAG, "Got location: lat=${location.latitude}, lon=${location.longitude}")

                // Instant.toString gives ISO-8601 UTC text, the format Instant.parse in
                // fetchLightningData expects.
                val timestamp = Instant.now().toString() // Current time
                val newFeatures = fetchLightningData(timestamp, applicationContext)
                val features = newFeatures.features() ?: emptyList()
                Log.d(TAG, "Fetched ${features.size} lightning features for $timestamp")

                // closestStrike is a local var changed inside the forEach lambda, so Kotlin cannot
                // smart-cast it, and the comparison below needs !!.
                var closestStrike: Triple<Feature, Double, Long>? = null // Feature, distance, epoch time in ms

                // Load previously notified strikes
                val notifiedStrikes = prefs.getStringSet(KEY_NOTIFIED_STRIKES, emptySet())?.toMutableSet() ?: mutableSetOf()
                Log.d(TAG, "Loaded notified strikes: ${notifiedStrikes.size} entries")
                // Collects the keys found in this run. The loaded set was copied with toMutableSet
                // because a set returned by getStringSet must not be modified in place.
                val newNotifiedStrikes = mutableSetOf<String>()

                features.forEach { feature ->
                    val geometry = feature.geometry() as? Point ?: return@forEach
                    val lat = geometry.latitude()
                    val lon = geometry.longitude()
                    val distance = calculateDistance(location.latitude, location.longitude, lat, lon)
                    // Features without a Point geometry or an epochtime are skipped; epochtime is
                    // in seconds.
                    val epochSeconds = feature.getNumberProperty("epochtime")?.toLong() ?: return@forEach
                    val epochMillis = epochSeconds * 1000
                    // Every strike that is new and within the threshold is marked as notified, not
                    // just the closest. With strikes at 40 km and 15 km and a 100 km threshold,
                    // both are recorded but one notification goes out, for 15 km. Neither alerts
                    // again until the set is cleared.
                    if (!notifiedStrikes.contains(epochSeconds.toString()) && distance <= notificationDistance) {
                        newNotifiedStrikes.add(epochSeconds.toString())
                        if (closestStrike == null || distance < closestStrike!!.second) {
                            closestStrike = Triple(feature, distance, epochMillis)
                        }
                    }
                }

                // Send notification for closest strike if any
                closestStrike?.let { (feature, distance, epochTime) ->
                    val cloudIndicator = feature.getNumberProperty("cloud_indicator")?.toInt() ?: 0
                    val multiplicity = feature.getNumberProperty("multiplicity")?.toInt() ?: 0
                    val peakCurrent = feature.getNumberProperty("peak_current")?.toDouble() ?: 0.0
                    // At most one notification is sent per run, for the nearest new strike;
                    // missing properties default to 0.
                    sendNotification(applicationContext, distance, cloudIndicator, multiplicity, peakCurrent, epochTime)
                    Log.d(TAG, "Sent notification for closest strike: distance=$distance, cloud=$cloudIndicator, multiplicity=$multiplicity, peak=$peakCurrent, epochTime=$epochTime")
                }

                // Save new notified strikes
                if (newNotifiedStrikes.isNotEmpty()) {
                    // Saved only when there are new keys. The location coordinates are written too
                    // but last_location_time is not, so getStoredLocation still measures the
                    // cache's age from the last fused fix.
                    notifiedStrikes.addAll(newNotifiedStrikes)
                    val editor = prefs.edit()
                    editor.putStringSet(KEY_NOTIFIED_STRIKES, notifiedStrikes)
                    editor.putFloat("last_location_lat", location.latitude.toFloat())
                    editor.putFloat("last_location_lon", location.longitude.toFloat())
                    editor.commit()
                    Log.d(TAG, "Saved ${newNotifiedStrikes.size} new notified strikes, total: ${notifiedStrikes.size}")
                }

                scheduleNextWork(applicationContext)
                Result.success()
            } catch (e: Exception) {
                // The exception is logged with its stack trace, then the chain is rescheduled and
                // retry is returned.
                Log.e(TAG, "Worker failed at ${System.currentTimeMillis()}: ${e.message}", e)
                scheduleNextWork(applicationContext)
                Result.retry()
            }
        }
    }
}
