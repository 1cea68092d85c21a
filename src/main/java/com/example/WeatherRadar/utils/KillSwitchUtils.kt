/*
 * Makes one network check on the IO dispatcher: it fetches a JSON status file and reads its active
 * flag. Anything other than a clear false counts as active.
 */
package com.example.WeatherRadar.utils

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Asks the update host whether the app is switched on. */
object KillSwitchUtils {
    private const val STATUS_URL = "https://updates.example/app/status_radar.json"

    /** False only when the status file says the app is switched off; an unreachable file leaves it on. */
    suspend fun isAppActive(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            // A new client for each call, with 10 s connect and read timeouts so a stalled server
            // can't hold the check open indefinitely.
            val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
            // use closes the response. A non-2xx reply counts as active, and so does a 2xx body
            // without an active field.
            client.newCall(Request.Builder().url(STATUS_URL).build()).execute().use { response ->
                !response.isSuccessful || JSONObject(response.body!!.string()).optBoolean("active", true)
            }
        } catch (e: Exception) {
            Log.w("KillSwitchUtils", "Status check failed: ${e.message}")
            // Any failure, such as no network or malformed JSON, keeps the app on.
            true
        }
    }
}
