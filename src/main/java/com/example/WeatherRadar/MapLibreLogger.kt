package com.example.WeatherRadar

import android.util.Log
import org.maplibre.android.log.LoggerDefinition

/**
 * Forwards MapLibre log calls to android.util.Log. The v and d calls discard their messages, and
 * null messages become empty strings.
 */
class MapLibreLogger : LoggerDefinition {
    override fun v(tag: String, msg: String?) {
    }

    override fun v(tag: String, msg: String?, tr: Throwable?) {
    }

    override fun d(tag: String, msg: String?) {
    }

    override fun d(tag: String, msg: String?, tr: Throwable?) {
    }

    override fun i(tag: String, msg: String?) {
        Log.i(tag, msg ?: "")
    }

    /**
     * The throwable is not logged here. Only e(tag, msg, tr) passes it to Log.
     */
    override fun i(tag: String, msg: String?, tr: Throwable?) {
        Log.i(tag, msg ?: "")
    }

    override fun w(tag: String, msg: String?) {
        Log.w(tag, msg ?: "")
    }

    override fun w(tag: String, msg: String?, tr: Throwable?) {
        Log.w(tag, msg ?: "")
    }

    override fun e(tag: String, msg: String?) {
        Log.e(tag, msg ?: "")
    }

    override fun e(tag: String, msg: String?, tr: Throwable?) {
        Log.e(tag, msg, tr)
    }
}
