/*
 * Builds the base map by delegating directly to setupMap.
 */
package com.example.WeatherRadar

fun MainActivity.setupBaseMapTask() {
    setupMap()
}
