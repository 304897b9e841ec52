package com.misaren.fbrowser.utils

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast

import com.misaren.fbrowser.R
import com.umeng.commonsdk.statistics.common.DeviceConfig

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.security.MessageDigest

object Utils {

    const val BUFFER = 16 * 1024
    private var width = 0
    private var height = 0
    private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

    /**
     * Caches the size once both values are positive, so later calls return the first reading even
     * if the display changes.
     */
    private fun cacheDisplaySize(context: Context) {
        if (width <= 0 || height <= 0) {
            val metrics: DisplayMetrics
            // getRealMetrics gives the full physical size, including system bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                metrics = DisplayMetrics()
                windowManager.defaultDisplay.getRealMetrics(metrics)
            } else {
                val resources = context.resources
                metrics = resources.displayMetrics
            }
            width = metrics.widthPixels
            height = metrics.heightPixels
        }
    }

    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        cacheDisplaySize(context)
        return width
    }

    @JvmStatic
    fun getScreenHeight(context: Context): Int {
        cacheDisplaySize(context)
        return height
    }

    /**
     * Tests each UTF-16 unit alone, so characters stored as surrogate pairs never match these
     * three blocks.
     */
    fun isCJK(str: String): Boolean {
        val size = str.length
        for (i in 0 until size) {
            val ub = Character.UnicodeBlock.of(str[i])

            when {
                ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A -> {
                    return true
                }
            }
        }
        return false
    }

    fun getHost(url: String): String {
        var u = url
        try {
            u = URLDecoder.decode(u, "utf-8")
        }catch (_: IllegalArgumentException) {}
        val idx: Int = u.indexOf("://")
        if (idx > 0)
            u = u.substring(idx + 3)
        val firstIndex: Int = u.indexOf(".")
        val lastIndex: Int = u.lastIndexOf(".")
        val slashIndex: Int = u.indexOf("/")
        if (firstIndex == lastIndex)
            return u.substringBefore('/')

        if (slashIndex > 0)
            return u.substring(0, slashIndex)

        return u.substring(firstIndex + 1)
    }

    /**
     * The main process is the one whose name equals the package name.
     */
    fun isMainProcess(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processInfos = activityManager.runningAppProcesses
        val mainProcessName = context.packageName
        val myPid = Process.myPid()
        for (info in processInfos) {
            if (info.pid == myPid && mainProcessName == info.processName) {
                return true
            }
        }
        return false
    }

    @Throws(IOException::class)
    fun getProcessName(pid: Int): String? {
        var reader: BufferedReader? = null
        return try {
            // cmdline is NUL-separated with no newline, so the line read can contain NUL
            // characters; an empty file gives null.
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"), 8192)
            reader.readLine()
        } finally {
            reader?.close()
        }
    }

    /**
     * Hex-encodes the bytes given, in uppercase.
     */
    fun toHex(data: ByteArray): String {
        val r = StringBuilder(data.size * 2)
        for (b in data) {
            r.append(HEX_CHARS[b.toInt() shr 4 and 0xf])
            r.append(HEX_CHARS[b.toInt() and 0xf])
        }
        return r.toString()
    }

    /**
     * Returns an empty string on any failure, including a null file or an unknown algorithm.
     */
    fun getChecksum(file: File?, algorithm: String): String {
        var stream: InputStream? = null
        val result = StringBuilder()
        try {
            stream = FileInputStream(file)
            val digest = MessageDigest.getInstance(algorithm)
            val toHash = ByteArray(32 * 1024)
            var numBytes = 0
            do {
                numBytes = stream.read(toHash)
                // At end of stream, continue jumps to the while test, which ends the loop.
                if (numBytes <= 0)
                    continue

                digest.update(toHash, 0, numBytes)
            } while (numBytes > 0)

            for (b in digest.digest()) {
                // Adding 0x100 then dropping the first char keeps the leading zero: 0x0a gives
                // "10a", then "0a".
                var hex = Integer.toHexString((0xFF and b.toInt()) + 0x100)
                hex = hex.substring(1)
                result.append(hex)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                stream?.close()
            } catch (_: IOException) {
            }
        }
        return result.toString()
    }

    /**
     * Null for a null context or if either lookup throws.
     */
    fun getTestDeviceInfo(context: Context?): Map<String, String>? {
        var deviceInfo: MutableMap<String, String>? = null
        try {
            if (context != null) {
                deviceInfo = LinkedHashMap()
                val deviceId = DeviceConfig.getDeviceIdForGeneral(context)
                val mac = DeviceConfig.getMac(context)
                deviceInfo["device_id"] = deviceId
                deviceInfo["mac"] = mac
            }
        } catch (e: java.lang.Exception) {
            deviceInfo = null
        }
        return deviceInfo
    }

    fun copyText(context: Context, text: String?) {
        val clipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(
                ClipData.newPlainText("fbrowser", text))
            // The toast shows only when a clipboard service was returned.
            Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
        }
    }
}
