/*
 * Checks a remote JSON manifest for a newer build, asks the user whether to update, downloads the
 * APK and hands it to the system installer. checkForUpdates applies a cooldown and fetches
 * VersionInfo through fetchVersionInfo. It stores the server version code and shows
 * showUpdatePrompt on the main thread. The prompt's positive button runs downloadUpdate and then
 * installUpdate in a MainScope coroutine. State is shared through the UpdatePrefs
 * SharedPreferences: checkForUpdates writes server_version_code, which installUpdate's polling
 * loop reads as its target, and installUpdate writes last_install_attempt, which gates the next
 * check.
 */
package com.example.WeatherRadar

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.work.WorkManager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * A singleton whose only in-memory state is installMutex; everything that must outlive a call is
 * kept in SharedPreferences.
 */
object UpdateChecker {
    private const val TAG = "UpdateChecker"
    private const val PREFS_NAME = "UpdatePrefs"
    private const val KEY_LAST_CHECK = "last_version_check"
    private const val KEY_LAST_INSTALL_ATTEMPT = "last_install_attempt"
    private const val VERSION_URL = "https://updates.example/app/version_radar.json"
    /**
     * Five minutes; checkForUpdates skips non-forced checks while less than this has passed since
     * installUpdate last recorded an attempt.
     */
    private const val INSTALL_COOLDOWN_MS = 300_000L
    /**
     * Serializes installUpdate, so a second caller suspends until the first one's whole polling
     * window ends rather than launching a second installer.
     */
    private val installMutex = Mutex()

    /**
     * Mirrors the three keys read from the manifest JSON; versionCode is compared against the
     * installed package's versionCode.
     */
    data class VersionInfo(val versionCode: Int, val versionName: String, val apkUrl: String)

    /**
     * Makes a blocking OkHttp call despite being a suspend function, so it relies on
     * checkForUpdates having already switched to Dispatchers.IO. Any non-2xx status, null body,
     * missing JSON key or network error yields null, and the caller then treats the check as
     * failed.
     */
    private suspend fun fetchVersionInfo(): VersionInfo? {
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(VERSION_URL)
                .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val jsonString = response.body?.string()
                if (jsonString != null) {
                    // getInt and getString throw when a key is absent or mistyped, which lands in
                    // the catch below and returns null.
                    val json = JSONObject(jsonString)
                    VersionInfo(
                        versionCode = json.getInt("versionCode"),
                        versionName = json.getString("versionName"),
                        apkUrl = json.getString("apkUrl")
                    )
                } else {
                    Log.e(TAG, "Empty response body")
                    null
                }
            } else {
                Log.e(TAG, "Failed to fetch version info: HTTP ${response.code}")
                response.close()
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching version info: ${e.message}", e)
            null
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must choose. "Myöhemmin" only
     * closes it and records nothing, so the cooldown is not started and the next check prompts
     * again.
     */
    private fun showUpdatePrompt(context: Context, versionInfo: VersionInfo) {
        AlertDialog.Builder(context)
            .setTitle("Päivitys saatavilla")
            .setMessage("Uusi versio (${versionInfo.versionName}) saatavilla. Haluatko päivittää?")
            .setPositiveButton("Päivitä") { _, _ ->
                val progressDialog = createProgressDialog(context)
                progressDialog.show()
                // MainScope keeps the dialog updates on the main thread; downloadUpdate moves the
                // transfer itself to IO.
                MainScope().launch {
                    // The callback fires once per read chunk, each time hopping back to Main to
                    // update the bar and label.
                    val apkFile = downloadUpdate(context, versionInfo.apkUrl) { progress ->
                        withContext(Dispatchers.Main) {
                            // Example: 4,560,000 of 10,000,000 bytes gives 0.456, which becomes 45
                            // because toInt truncates.
                            val percent = (progress * 100).toInt()
                            // Safe calls mean a layout lacking these ids simply shows no progress
                            // instead of throwing.
                            progressDialog.findViewById<ProgressBar>(R.id.progress_bar)?.progress = percent
                            progressDialog.findViewById<TextView>(R.id.progress_text)?.text = "$percent%"
                            Log.d(TAG, "Download progress: $percent%")
                        }
                    }
                    // Dismissed before installing so the progress dialog does not sit over the
                    // system installer screen.
                    progressDialog.dismiss()
                    if (apkFile != null) {
                        // isRadarApk is left at its default false, so this path never takes
                        // installUpdate's permission redirect.
                        val success = installUpdate(context, apkFile)
                        Log.d(TAG, "Installation ${if (success) "successful" else "failed"}")
                        if (!success) {
                            Toast.makeText(context, "Päivitys epäonnistui", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Log.e(TAG, "Download failed, no APK file")
                        Toast.makeText(context, "Päivityksen lataaminen epäonnistui", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton("Myöhemmin") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .show()
    }

    /**
     * Inflates R.layout.progress_dialog with no parent. It is non-cancelable so the user cannot
     * back out of the dialog while the download runs.
     */
    private fun createProgressDialog(context: Context): AlertDialog {
        val layoutInflater = LayoutInflater.from(context)
        val dialogView = layoutInflater.inflate(R.layout.progress_dialog, null)
        return AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()
    }

    /**
     * Fire-and-forget: the Boolean result of checkForUpdates is dropped and the check is never
     * forced, so the cooldown applies.
     */
    fun checkForUpdatesOnStart(context: Context) {
        MainScope().launch {
            checkForUpdates(context)
        }
    }

    /**
     * Writes the body to update.apk in the app-specific external files directory and returns that
     * File. It returns null on HTTP failure, an empty result, a non-ZIP header or any exception.
     * onProgress receives a fraction from 0 to 1 and runs on the IO dispatcher unless it switches
     * itself.
     */
    suspend fun downloadUpdate(context: Context, url: String, onProgress: suspend (Float) -> Unit): File? {
        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    Log.e("UpdateUtils", "Download failed: HTTP ${response.code}, message: ${response.message}")
                    response.close()
                    // The labelled return leaves withContext with null; the outer catch is not
                    // involved.
                    return@withContext null
                }

                val contentType = response.header("Content-Type") ?: "unknown"
                Log.d("UpdateUtils", "Downloading from $url, Content-Type: $contentType")

                val fileName = "update.apk"
                // A fixed name means each download overwrites the previous one, which is also how
                // a leftover file from a timed-out install gets cleared.
                val file = File(context.getExternalFilesDir(null), fileName)
                if (file.exists()) {
                    file.delete()
                    Log.d("UpdateUtils", "Deleted existing $fileName")
                }
                // contentLength is -1 when the server sends no length, and the guard below then
                // suppresses all progress callbacks.
                val totalBytes = response.body?.contentLength() ?: -1L
                var bytesRead = 0L

                // If the body is null the use block is skipped and no file is created, so the
                // existence check that follows returns null.
                response.body?.byteStream()?.use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(8192)
                        var bytes: Int
                        while (input.read(buffer).also { bytes = it } != -1) {
                            output.write(buffer, 0, bytes)
                            bytesRead += bytes
                            if (totalBytes > 0) {
                                // Example: after three 8192-byte chunks of a 1,000,000-byte body,
                                // this reports 24576 / 1000000 ≈ 0.0246.
                                onProgress(bytesRead.toFloat() / totalBytes)
                            }
                        }
                        output.flush()
                    }
                }

                // Catches both an empty body and a file that was never opened; the zero-length
                // file is removed so it cannot be installed later.
                if (!file.exists() || file.length() <= 0) {
                    Log.e("UpdateUtils", "File empty or not created, size: ${file.length()}")
                    file.delete()
                    return@withContext null
                }

                // Validate APK by checking first bytes
                FileInputStream(file).use { fis ->
                    val header = ByteArray(4)
                    // Fewer than four bytes fails the check even if the first two match. Only
                    // bytes 0 and 1 are compared.
                    val bytesRead = fis.read(header)
                    if (bytesRead != 4 || header[0].toInt() != 0x50 || header[1].toInt() != 0x4B) { // Check for ZIP header (PK)
                        Log.e("UpdateUtils", "Invalid APK: bytes read=$bytesRead, header=${header.joinToString { "%02x".format(it) }}")
                        file.delete()
                        return@withContext null
                    }
                }

                Log.d("UpdateUtils", "Downloaded file: ${file.absolutePath}, size: ${file.length()} bytes, valid APK")
                file
            } catch (e: Exception) {
                Log.e("UpdateUtils", "Download error: ${e.javaClass.simpleName} - ${e.message}", e)
                null
            }
        }
    }

    /**
     * Validates the file, stops LocationService and cancels tagged work, then records the attempt
     * time. It then registers a receiver for package add/replace broadcasts, launches the
     * installer and polls for up to two minutes. It returns true only if the receiver or a version
     * check saw the install. Every return inside withLock is a non-local return from this
     * function, and the mutex is released on each one.
     */
    suspend fun installUpdate(context: Context, apkFile: File, isRadarApk: Boolean = false): Boolean {
        Log.d("UpdateUtils", "Starting installUpdate for ${apkFile.absolutePath}, isRadarApk=$isRadarApk")
        return installMutex.withLock {
            try {
                // Validate APK file
                if (!apkFile.exists() || apkFile.length() == 0L) {
                    Log.e("UpdateUtils", "APK file does not exist or is empty, path: ${apkFile.absolutePath}")
                    Toast.makeText(context, "Päivitystiedosto viallinen", Toast.LENGTH_LONG).show()
                    // This exit happens before the receiver is registered, so the inner finally
                    // does not run.
                    return false
                }

                // Stop only LocationService
                val serviceClass = "com.example.WeatherRadar.LocationService"
                if (isServiceRunning(context, serviceClass)) {
                    Log.d("UpdateUtils", "Stopping LocationService: $serviceClass")
                    // Class.forName throws if the class is absent, which the outer catch turns
                    // into a false result and a toast.
                    val stopIntent = Intent(context, Class.forName(serviceClass))
                    context.stopService(stopIntent)
                    delay(1_000) // Allow time to stop
                    if (!isServiceRunning(context, serviceClass)) {
                        Log.d("UpdateUtils", "LocationService stopped successfully")
                    } else {
                        Log.w("UpdateUtils", "LocationService still running after stop attempt")
                    }
                } else {
                    Log.d("UpdateUtils", "LocationService not running")
                }

                // Cancel WeatherUpdateWorker tasks
                WorkManager.getInstance(context).cancelAllWorkByTag("WeatherUpdateWorker")
                Log.d("UpdateUtils", "Cancelled WeatherUpdateWorker tasks")
                // Check install permission
                val canInstall = context.packageManager.canRequestPackageInstalls()
                Log.d("UpdateUtils", "Can request package installs: $canInstall")
                // The settings redirect happens only for isRadarApk callers. For others the
                // installer intent is launched even when canInstall is false.
                if (!canInstall && isRadarApk) {
                    Log.e("UpdateUtils", "App does not have permission to install packages")
                    Toast.makeText(context, "Anna lupa ulkopuolisten sovellusten asentamiseen", Toast.LENGTH_LONG).show()
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = android.net.Uri.parse("package:${context.packageName}")
                    }
                    context.startActivity(intent)
                    return false
                }
                // Initialize SharedPreferences
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // Written before launching the installer, so checkForUpdates stays quiet for the
                // cooldown even if the install later fails or times out. The permission redirect
                // above returns before this, so it does not start the cooldown.
                prefs.edit().putLong(KEY_LAST_INSTALL_ATTEMPT, System.currentTimeMillis()).apply()

                // Register BroadcastReceiver
                var installComplete = false
                // Registered on the application context, so onReceive runs on the main thread. It
                // sets the captured installComplete flag that the polling loop reads.
                val installReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        if (intent?.action == Intent.ACTION_PACKAGE_ADDED || intent?.action == Intent.ACTION_PACKAGE_REPLACED) {
                            // For a package: data URI the scheme-specific part is the package
                            // name, so only broadcasts about this app count.
                            val packageName = intent?.data?.schemeSpecificPart
                            Log.d("UpdateUtils", "Broadcast received: ${intent?.action}, package: $packageName")
                            if (packageName == context?.packageName) {
                                installComplete = true
                                val packageInfo = context?.let { it.packageManager?.getPackageInfo(it.packageName, 0) }
                                if (packageInfo != null) {
                                    prefs.edit().putInt("last_version_code", packageInfo.versionCode).apply()
                                }
                            }
                        }
                    }
                }
                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_PACKAGE_ADDED)
                    addAction(Intent.ACTION_PACKAGE_REPLACED)
                    addDataScheme("package")
                }
                // RECEIVER_NOT_EXPORTED limits delivery to system broadcasts and this app. It is
                // unregistered in the finally block on every exit after this point.
                context.applicationContext.registerReceiver(
                    installReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED,
                )
                Log.d("UpdateUtils", "Registered installation receiver")

                try {
                    // Start installation intent
                    val uri: Uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        apkFile
                    )
                    Log.d("UpdateUtils", "Starting Intent.ACTION_VIEW for APK: $uri")
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // NEW_TASK is required when context is not an Activity. The read grant
                        // lets the installer open the content URI.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                        Log.d("UpdateUtils", "Started installation activity")
                    } else {
                        Log.e("UpdateUtils", "No activity found to handle installation intent")
                        Toast.makeText(context, "Asennusta ei voida suorittaa: ei sopivaa sovellusta", Toast.LENGTH_LONG).show()
                        // Returning here still runs the finally that unregisters the receiver.
                        return false
                    }

                    // Poll for installation completion (2 minutes = 24 * 5s)
                    repeat(24) { attempt ->
                        // Once the install is seen, the remaining attempts end without waiting.
                        if (installComplete) return@repeat
                        // Example: a broadcast arriving at 12 s is seen after the third 5 s wait
                        // and logged as attempt 3. The other 21 iterations then return at once
                        // without delaying.
                        delay(5_000)
                        if (installComplete) {
                            Log.d("UpdateUtils", "Installation detected on attempt ${attempt + 1}")
                            return@repeat
                        }
                        try {
                            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                            val currentVersion = packageInfo.versionCode
                            // Defaults to the current version when checkForUpdates never stored a
                            // server code, so in that case the first poll already counts as
                            // installed.
                            val targetVersion = prefs.getInt("server_version_code", currentVersion)
                            // Second detection route for when no broadcast arrives: the installed
                            // code has reached what the server advertised.
                            if (currentVersion >= targetVersion) {
                                Log.d("UpdateUtils", "Version updated to $currentVersion, marking as installed")
                                installComplete = true
                                prefs.edit().putInt("last_version_code", currentVersion).apply()
                                return@repeat
                            }
                        } catch (e: Exception) {
                            Log.w("UpdateUtils", "Error checking package info: ${e.message}")
                        }
                        Log.d("UpdateUtils", "Post-installation check (attempt ${attempt + 1}): Install detected: $installComplete")
                    }

                    if (installComplete) {
                        Log.d("UpdateUtils", "Installation successful")
                        // Deleted only on success. After a timeout the APK stays until the next
                        // downloadUpdate overwrites it.
                        apkFile.delete()
                    } else {
                        Log.e("UpdateUtils", "Installation not detected after timeout")
                        Toast.makeText(context, "Asennus ei valmistunut ajoissa. Yritä uudelleen.", Toast.LENGTH_LONG).show()
                    }
                    return installComplete
                } finally {
                    // Unregister receiver
                    try {
                        context.applicationContext.unregisterReceiver(installReceiver)
                        Log.d("UpdateUtils", "Unregistered installation receiver")
                    } catch (e: Exception) {
                        Log.e("UpdateUtils", "Error unregistering receiver: ${e.message}", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("UpdateUtils", "Install error: ${e.message}", e)
                Toast.makeText(context, "Päivitys epäonnistui: ${e.message}", Toast.LENGTH_LONG).show()
                return false
            }
        }
    }

    /**
     * Returns true only when an update prompt was shown. A skip, no update, fetch failure or
     * exception all give false. forceCheck bypasses only the install cooldown and still needs a
     * newer server versionCode.
     */
    suspend fun checkForUpdates(context: Context, forceCheck: Boolean = false): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val prefs = context.getSharedPreferences("UpdatePrefs", Context.MODE_PRIVATE)
                val currentTime = System.currentTimeMillis()
                val lastInstallAttempt = prefs.getLong(KEY_LAST_INSTALL_ATTEMPT, 0L)
                // Example: an attempt recorded 200,000 ms ago is under 300,000, so the check is
                // skipped. When no attempt was ever stored the default 0 makes the difference
                // large and the check proceeds.
                if (!forceCheck && (currentTime - lastInstallAttempt) < INSTALL_COOLDOWN_MS) {
                    Log.d("UpdateUtils", "Skipping update check due to recent install attempt")
                    return@withContext false
                }

                // Fetch version info
                val versionInfo = fetchVersionInfo() ?: run {
                    Log.e("UpdateUtils", "Failed to fetch version info")
                    // KEY_LAST_CHECK is not updated on this path, so only completed comparisons
                    // refresh it.
                    return@withContext false
                }

                // Store server version
                prefs.edit().putInt("server_version_code", versionInfo.versionCode).apply()

                // Get current version
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val currentVersionCode = packageInfo.versionCode
                val currentVersionName = packageInfo.versionName
                Log.d("UpdateUtils", "Current version: $currentVersionName ($currentVersionCode), Server version: ${versionInfo.versionName} (${versionInfo.versionCode})")

                // Compare versions
                if (versionInfo.versionCode <= currentVersionCode) {
                    Log.d("UpdateUtils", "No update available")
                    prefs.edit().putLong(KEY_LAST_CHECK, currentTime).apply()
                    return@withContext false
                }

                Log.d("UpdateUtils", "Update available: ${versionInfo.versionName}")
                // The dialog must be built on the main thread. This call only shows it, so the
                // function returns true without waiting for the user's answer.
                withContext(Dispatchers.Main) {
                    showUpdatePrompt(context, versionInfo)
                }
                prefs.edit().putLong(KEY_LAST_CHECK, currentTime).apply()
                true
            } catch (e: Exception) {
                Log.e("UpdateUtils", "Error checking for updates: ${e.message}", e)
                false
            }
        }
    }

    /**
     * Matches the fully qualified class name against the services ActivityManager reports as
     * running. installUpdate calls it before and one second after stopService.
     */
    internal fun isServiceRunning(context: Context, serviceClassName: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val services = activityManager.getRunningServices(Integer.MAX_VALUE)
        return services.any { it.service.className == serviceClassName }
    }
}
