/*
 * Provides one shared OkHttp disk cache for tiles, created on first use under the app cache
 * directory, and prunes its files. initialize must run before tileCache is first read, since the
 * lazy block reads applicationContext. clearStaleCache deletes old or tiny files in the cache
 * directory, then walks the cache's URL entries, logging instead of throwing on failure.
 */
package com.example.WeatherRadar

import android.content.Context
import android.util.Log

import java.io.File

import okhttp3.Cache

object CacheUtil {
    val tileCache: Cache by lazy {
        val cacheDir = File(applicationContext.cacheDir, "okhttp-cache")
        Cache(cacheDir, 100L * 1024 * 1024) // 100 MiB
    }

    private lateinit var applicationContext: Context

    fun initialize(context: Context) {
        // Only the first call takes effect; later contexts are ignored.
        if (!::applicationContext.isInitialized) {
            applicationContext = context.applicationContext
        }
    }

    fun clearStaleCache() {
        try {
            val cache = tileCache
            val cacheDir = cache.directory
            val currentTimeSeconds = System.currentTimeMillis() / 1000

            cacheDir.listFiles()?.forEach { file ->
                if (file.isFile) {
                    // Удаляем старые файлы
                    val lastModifiedSeconds = file.lastModified() / 1000
                    // Ages are whole seconds, so a file last modified 700000 seconds ago is over
                    // the limit and gets removed.
                    if ((currentTimeSeconds - lastModifiedSeconds) > MAX_CACHE_AGE_SECONDS) {
                        file.delete()
                    } else {
                        // Удаляем файлы размером от 1 до 1000 байт
                        val size = file.length()
                        // Zero-byte files fall outside this range and stay.
                        if (size in 1..1000) {
                            file.delete()
                            Log.d("CacheUtil", "Deleted empty tile: ${file.name}, size=$size bytes")
                        }
                    }
                }
            }

            // Going through the entries drops those whose files went above; the rest stay cached.
            val urls = cache.urls()
            while (urls.hasNext()) urls.next()

            Log.d("CacheUtil", "Cleared stale and empty tiles from cache")
        } catch (e: Exception) {
            Log.e("CacheUtil", "Failed to clear stale cache: ${e.message}")
        }
    }

    private const val MAX_CACHE_AGE_SECONDS = 600000
}
