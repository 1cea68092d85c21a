// Stand-in for Google Play services location (neither Play services nor a GPS device can be had
// here): it answers from Android's LocationManager, which a run sets through Robolectric.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(context: Context) {
    private val context = context.applicationContext
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    private fun checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) throw SecurityException("Location permission not granted")
    }

    /** The newest last known fix of the GPS and network providers, or null. */
    val lastLocation: Task<Location?>
        get() {
            checkPermission()
            return Tasks.forResult(providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        }

    val locationAvailability: Task<LocationAvailability>
        get() = Tasks.forResult(LocationAvailability(providers.any { manager.isProviderEnabled(it) }))

    /** The last known fix when there is one, else the next fix that the GPS provider reports. */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> {
        // The priority and token are never read, so this cannot be cancelled, and it returns any
        // cached fix however old, unlike the real client, which honours both.
        val known = lastLocation.result
        if (known != null) return Tasks.forResult(known)
        val source = TaskCompletionSource<Location?>()
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, object : LocationListener {
            override fun onLocationChanged(location: Location) {
                manager.removeUpdates(this)
                source.trySetResult(location)
            }
        }, Looper.getMainLooper())
        return source.task
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        checkPermission()
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners.put(callback, listener)?.let { manager.removeUpdates(it) }
        // Updates come from the GPS provider alone, and the request's priority and fastest
        // interval play no part, unlike the real client, which fuses its sources.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, request.minUpdateDistanceMeters, listener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
