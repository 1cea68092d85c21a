package com.example.WeatherRadar

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A frame's ISO instant as the device's local time, e.g. "2024-06-01T12:05:00Z" in Helsinki gives "15:05". */
fun MainActivity.formatLocalTime(timestamp: String): String =
    Instant.parse(timestamp).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
