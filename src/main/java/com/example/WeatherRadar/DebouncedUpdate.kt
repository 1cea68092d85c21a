/*
 * Cancels the activity's prior update job and launches a new one in this scope.
 */
package com.example.WeatherRadar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.debouncedUpdate(activity: MainActivity) {
    activity.debounceJob?.cancel()
    activity.debounceJob = launch {
        activity.debounceUpdateBody()
    }
}
