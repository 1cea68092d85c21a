// Stand-in for Google Play services location (neither Play services nor a GPS device can be had
// here): it answers from Android's LocationManager, which a run sets through Robolectric.
package com.google.android.gms.location

class LocationRequest private constructor() {
    var interval = 60_000L
        private set
    var minUpdateDistanceMeters = 0f
        private set

    fun setInterval(millis: Long) = apply { interval = millis }
    /**
     * These two drop their argument, unlike the real request, which keeps both.
     */
    fun setFastestInterval(millis: Long) = this
    fun setPriority(value: Int) = this
    fun setSmallestDisplacement(meters: Float) = apply { minUpdateDistanceMeters = meters }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY

        @JvmStatic
        fun create() = LocationRequest()
    }
}
