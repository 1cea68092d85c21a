/*
 * Runs a foreground service that keeps requesting high-accuracy location fixes, rebroadcasts each
 * fix only within the app's own package and saves it to shared preferences. onCreate registers a
 * receiver for provider changes, builds the location callback, enters the foreground and starts
 * updates, and onStartCommand may stop the service early or start updates again.
 * startLocationUpdates is the single path for requesting updates. Each retry (null fix,
 * unavailable location, failed check or request, providers turned back on) ends by calling it
 * again. isServiceRunning and locationUpdateJob are the shared state that onDestroy clears to end
 * the loop.
 */
package com.example.WeatherRadar

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng

class LocationService : Service() {
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    /**
     * Set true only after startForeground succeeds in onCreate, and false in onDestroy; the
     * polling loop in startLocationUpdates runs only while it is true.
     */
    private var isServiceRunning = false
    /**
     * Holds the latest coroutine launched by startLocationUpdates, so each new call can cancel the
     * previous one before launching its own.
     */
    private var locationUpdateJob: Job? = null
    /**
     * Listens for system provider-change broadcasts; registered in onCreate and unregistered in
     * onDestroy.
     */
    private val locationProviderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Location counts as on when either the GPS or the network provider is enabled.
                // When both are off, only a warning is logged and any existing request stays in
                // place; otherwise updates are requested again.
                val isProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                if (!isProviderEnabled) {
                    Log.w("LocationService", "Location providers disabled, pausing updates")
                } else {
                    Log.d("LocationService", "Location providers enabled, restarting updates")
                    startLocationUpdates()
                }
            }
        }
    }

    /**
     * Start-only service: returning null means no client can bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d("LocationService", "Service created")
        // Register for location provider changes
        val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        // On API 33 and later, the three-argument form with RECEIVER_NOT_EXPORTED marks the
        // receiver as not exported; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(locationProviderReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(locationProviderReceiver, filter)
        }
        Log.d("LocationService", "Registered location provider receiver")
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Fixes arrive on the main looper, which is passed to requestLocationUpdates below.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                val location = locationResult.lastLocation
                if (location != null) {
                    val latLng = LatLng(location.latitude, location.longitude)
                    // setPackage limits delivery to this app's own receivers, which get latitude
                    // and longitude as Double extras.
                    val intent = Intent("com.example.WeatherRadar.LOCATION_UPDATE").apply {
                        setPackage(packageName)
                        putExtra("latitude", latLng.latitude)
                        putExtra("longitude", latLng.longitude)
                    }
                    sendBroadcast(intent)
                    Log.d("LocationService", "Broadcasted location: lat=${latLng.latitude}, lon=${latLng.longitude}, accuracy=${location.accuracy}")
                    // Persist last known location
                    val prefs = getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
                    prefs.edit()
                        .putFloat("last_location_lat", latLng.latitude.toFloat())
                        .putFloat("last_location_lon", latLng.longitude.toFloat())
                        .apply()
                } else {
                    Log.w("LocationService", "Received null location, retrying in 5 seconds")
                    // With no fix, the whole request sequence is run again after 5000 ms, in a new
                    // main-thread scope that locationUpdateJob does not track.
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(5000)
                        startLocationUpdates()
                    }
                }
            }
        }
        // The service must be in the foreground before updates start. If startForeground throws,
        // isServiceRunning stays false and the service stops itself.
        try {
            // Id 1 identifies the ongoing notification built by createNotification.
            startForeground(1, createNotification())
            Log.d("LocationService", "Foreground service started")
            isServiceRunning = true
            startLocationUpdates()
        } catch (e: SecurityException) {
            Log.e("LocationService", "Security exception starting foreground service: ${e.message}", e)
            stopSelf()
        } catch (e: Exception) {
            Log.e("LocationService", "Unexpected error starting foreground service: ${e.message}", e)
            stopSelf()
        }
    }

    /**
     * Called on every start request, after onCreate on the first one, so startLocationUpdates may
     * run twice in a row; the second call cancels the first job.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("LocationService", "onStartCommand called")
        val prefs = getSharedPreferences("WeatherRadarPrefs", Context.MODE_PRIVATE)
        val currentTime = System.currentTimeMillis()
        // A missing key reads as 0, so with no recorded attempt the difference equals the full
        // current time and the early stop never triggers.
        val lastInstallAttempt = prefs.getLong("last_install_attempt", 0)
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val currentVersionCode = packageInfo.versionCode
        val lastKnownVersion = prefs.getInt("last_version_code", 0)

        // 5 * 60 * 1000 = 300000 ms. An attempt stored 120000 ms ago gives 120000 < 300000, so the
        // service stops and asks not to be recreated.
        if (currentTime - lastInstallAttempt < 5 * 60 * 1000) {
            Log.d("LocationService", "Skipping service start due to recent install attempt")
            stopSelf()
            return START_NOT_STICKY
        }

        // The stored version only moves upward, and a missing value reads as 0, so any positive
        // version code is recorded on the first run.
        if (currentVersionCode > lastKnownVersion) {
            Log.d("LocationService", "App updated to version $currentVersionCode, updating stored version")
            prefs.edit().putInt("last_version_code", currentVersionCode).apply()
        }

        // Check if location permissions are granted
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("LocationService", "ACCESS_FINE_LOCATION not granted, stopping service")
            stopSelf()
            return START_NOT_STICKY
        }

        // Reached only when there was no recent install attempt and fine location is granted.
        // START_STICKY asks the system to recreate the service if it is killed.
        startLocationUpdates()
        return START_STICKY
    }

    private fun startLocationUpdates() {
        // Cancelling first keeps calls from onCreate, onStartCommand, the receiver and each retry
        // from leaving two polling loops running at once.
        locationUpdateJob?.cancel()
        locationUpdateJob = CoroutineScope(Dispatchers.Main).launch {
            // The loop repeats only while both providers are off, polling every 10000 ms. Once the
            // availability check is registered it breaks, so each call issues at most one check.
            while (isServiceRunning) {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val isProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                if (!isProviderEnabled) {
                    Log.w("LocationService", "Location services disabled, retrying in 10 seconds")
                    delay(10000)
                    continue
                }

                // Check permissions
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("LocationService", "ACCESS_FINE_LOCATION not granted, stopping updates")
                    stopSelf()
                    return@launch
                }

                // The availability result arrives asynchronously, and its listeners run after the
                // loop has already exited.
                fusedLocationClient.locationAvailability
                    .addOnSuccessListener { availability ->
                        if (!availability.isLocationAvailable) {
                            Log.w("LocationService", "Location not available, retrying in 5 seconds")
                            CoroutineScope(Dispatchers.Main).launch {
                                delay(5000)
                                startLocationUpdates()
                            }
                            return@addOnSuccessListener
                        }
                        // Asks for a fix every 4000 ms, at most once every 1000 ms, at high
                        // accuracy, and only after at least 1 m of movement.
                        val locationRequest = LocationRequest.create().apply {
                            setInterval(4000L)
                            setFastestInterval(1000L)
                            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            setSmallestDisplacement(1.0f)
                        }
                        // A SecurityException stops the service without retrying; any other
                        // exception retries after 5000 ms. Each request reuses the same
                        // locationCallback.
                        try {
                            fusedLocationClient.requestLocationUpdates(
                                locationRequest,
                                locationCallback,
                                mainLooper
                            )
                            Log.d("LocationService", "Requested location updates: interval=5s, fastest=2s, displacement=5m")
                        } catch (e: SecurityException) {
                            Log.e("LocationService", "Security exception requesting location updates: ${e.message}", e)
                            stopSelf()
                        } catch (e: Exception) {
                            Log.e("LocationService", "Error requesting location updates: ${e.message}", e)
                            // Retry after a delay
                            CoroutineScope(Dispatchers.Main).launch {
                                delay(5000)
                                startLocationUpdates()
                            }
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.e("LocationService", "Failed to check location availability: ${e.message}", e)
                        // Retry after a delay
                        CoroutineScope(Dispatchers.Main).launch {
                            delay(5000)
                            startLocationUpdates()
                        }
                    }
                break // Exit loop once the availability check is registered
            }
        }
    }

    /**
     * Clears isServiceRunning first so a loop still polling exits, then cancels the job, removes
     * the callback and unregisters the receiver. Each removal is wrapped so that one failure does
     * not skip the rest.
     */
    override fun onDestroy() {
        super.onDestroy()
        isServiceRunning = false
        locationUpdateJob?.cancel()
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback)
            Log.d("LocationService", "Removed location updates")
        } catch (e: Exception) {
            Log.e("LocationService", "Error removing location updates: ${e.message}", e)
        }
        try {
            unregisterReceiver(locationProviderReceiver)
            Log.d("LocationService", "Unregistered location provider receiver")
        } catch (e: Exception) {
            Log.e("LocationService", "Error unregistering location provider receiver: ${e.message}", e)
        }
        // Removes the ongoing notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        Log.d("LocationService", "Service destroyed")
    }

    /**
     * Builds the ongoing low-priority notification on channel LightningAlerts; tapping it opens
     * MainActivity.
     */
    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds and
        // refreshes its extras, and FLAG_IMMUTABLE keeps other apps from changing the intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, "LightningAlerts")
            .setContentTitle("Weatherinfo Tutka")
            .setContentText("Käytetään sijaintia salamailmoituksiin")
            .setSmallIcon(R.drawable.ic_lightning_ground_notification)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }
}
