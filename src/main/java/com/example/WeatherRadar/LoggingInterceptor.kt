/*
 * OkHttp interceptor that logs each outgoing request URL under the MainActivity tag, then passes
 * the request on unchanged.
 */
package com.example.WeatherRadar

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

class LoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url
        Log.d("MainActivity", "OkHttp Request: $url")
        return chain.proceed(chain.request())
    }
}
