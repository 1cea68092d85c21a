// Stand-in for Google Play services location (neither Play services nor a GPS device can be had
// here): it answers from Android's LocationManager, which a run sets through Robolectric.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
