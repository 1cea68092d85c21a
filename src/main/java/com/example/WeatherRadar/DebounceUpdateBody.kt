package com.example.WeatherRadar

/** What the slider's debounced update does once the slider has rested: rewrite the lightning text. */
suspend fun MainActivity.debounceUpdateBody() = updateLightningDisplay()
