/*
 * Builds a flat string map of device facts for the SDK to report. getDeviceInfo collects hardware
 * and OS properties that do not change once, stores them in cachedDeviceInfo, and reuses them on
 * later calls. Each call then adds values that can change between calls: orientation, usable
 * screen size from getScreenSize, free storage and timezone offset. Merging with map plus means a
 * dynamic key would override a cached key of the same name.
 */
package io.tormera.sdk

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import java.util.Locale
import java.util.TimeZone

object DeviceInfo {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    /**
     * Null until the first getDeviceInfo call. Setting it back to null makes the next call collect
     * the static properties again.
     */
    var cachedDeviceInfo: Map<String, String>? = null

    /**
     * Returns width then height in pixels. On API 30 and above, system bar insets are subtracted
     * from the window bounds whether or not the bars are visible. For example, 1080x2400 bounds
     * with a 63 top inset and a 126 bottom inset give 1080x2211. Older versions read the metrics
     * of the default display.
     */
    fun getScreenSize(context: Context): Pair<Int, Int> {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = wm.currentWindowMetrics
            val windowInsets = windowMetrics.windowInsets
            val insets = windowInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
            displayMetrics.widthPixels = windowMetrics.bounds.width() - (insets.left + insets.right)
            displayMetrics.heightPixels = windowMetrics.bounds.height() - (insets.top + insets.bottom)
        } else {
            val display = wm.defaultDisplay
            display.getMetrics(displayMetrics)
        }
        return Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    fun getDeviceInfo(context: Context): Map<String, String> {
        // Static device properties are collected once and cached
        if (cachedDeviceInfo == null) {
            val sdkVersion = Build.VERSION.SDK_INT
            // SOC fields exist only from API 31, so older devices report "unknown".
            val socManufacturer = if (sdkVersion >= Build.VERSION_CODES.S) Build.SOC_MANUFACTURER else "unknown"
            val socModel = if (sdkVersion >= Build.VERSION_CODES.S) Build.SOC_MODEL else "unknown"
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // Total storage is block size times block count of the data partition, so 4096-byte
            // blocks times 1,000,000 blocks gives 4096000000 bytes.
            val statFs = StatFs(Environment.getDataDirectory().path)
            cachedDeviceInfo = mapOf(
                "platform" to "android",
                "device_make" to manufacturer,
                "device_model" to model,
                "os_name" to "android",
                "os_version" to Build.VERSION.RELEASE.toString(),
                "device_type" to context.resources.getString(R.string.device_type),
                "device_language" to Locale.getDefault().language,
                "device_soc_manufacturer" to socManufacturer,
                "device_soc_model" to socModel,
                "device_hardware" to Build.HARDWARE,
                "device_abis" to Build.SUPPORTED_ABIS.joinToString(","),
                "device_cpu_cores" to Runtime.getRuntime().availableProcessors().toString(),
                "ram_total" to memoryInfo.totalMem.toString(),
                "storage_total" to (statFs.blockSizeLong * statFs.blockCountLong).toString(),
                "screen_density_dpi" to context.resources.displayMetrics.densityDpi.toString()
            )
        }
        val screenSize = getScreenSize(context)
        val screenOrientation =
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
        // A fresh StatFs is read on every call because free space changes, unlike the cached
        // total.
        val dataStatFs = StatFs(Environment.getDataDirectory().path)
        // The cache was filled above if it was empty. The offset is in seconds at the current
        // instant, so it includes daylight saving: a +2h zone gives 7200000 / 1000 = 7200.
        return cachedDeviceInfo!! + mapOf(
            "device_orientation" to screenOrientation,
            "screen_width" to screenSize.first.toString(),
            "screen_height" to screenSize.second.toString(),
            "available_space" to (dataStatFs.availableBlocksLong * dataStatFs.blockSizeLong).toString(),
            "timezone_offset" to (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toString()
        )
    }
}
