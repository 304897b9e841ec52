/*
 * Describes one download as a Room row and builds the okdownload DownloadTask that writes it. On
 * Android Q and later, createDownLoadTask inserts a MediaStore Downloads entry, retrying once with
 * a UUID added to the base name if the insert returns null. It then copies the resulting uri, path
 * and name back into the fields. Below Q, createFile picks a free file in the public Downloads
 * directory. The row is inserted on a GlobalScope coroutine, so the insert may finish after the
 * task is returned. When no target can be made, a failure toast is shown and null is returned.
 */
package com.misaren.fbrowser.data.model

import android.content.ContentValues
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.liulishuo.okdownload.DownloadTask
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.ui.download.DownloadStatus
import com.misaren.fbrowser.utils.AndroidQStorageUtils
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.DefaultMediaTypeManager
import com.misaren.fbrowser.utils.TimeHelper
import java.io.File
import java.util.UUID
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Entity
data class DownloadInfo(@PrimaryKey var id: Int = 0,
                        var fileName: String,
                        val url: String,
                        var filePath: String = "",
                        var sMd5: String = "",
                        var title: String = "",
                        var totalLenght: Long = 0,
                        var downFinish: Boolean = false,
                        var toTargetDir: Boolean = false,
                        var uri: String? = null,
                        val time:String= TimeHelper.getNowString()
) {
    /**
     * Runtime-only fields: Room skips exData and icon, so they are lost when the row is reloaded.
     */
    @Ignore
    var exData: DownloadStatus? =null
    @Ignore
    var icon: Drawable? = null

    /**
     * Returns null when the Downloads directory is unavailable, fileName is empty, or the chosen
     * file resolves outside that directory. Renaming on collision happens only when fileName
     * contains a dot.
     */
    private fun createFile() : File? {
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (downloadsDir != null && !TextUtils.isEmpty(fileName)) {
            var file = File(downloadsDir, fileName)
            if (fileName.contains(".")) {
                Log.e("AndroidQStorageUtils", file.exists().toString() + " " + file.absolutePath)
                if (file.exists()) {
                    var index = 0
                    // Each pass adds index to the suffix. For "report.pdf" the loop tries
                    // "report_1.pdf", then "report_2.pdf". For "a_5.txt" it tries "a_6.txt", then
                    // "a_7.txt". It stops at the first name that does not exist.
                    do {
                        index++
                        val name = fileName.substring(0, fileName.indexOf("."))
                        val endName = fileName.substring(fileName.indexOf("."))
                        val tmp = if (Pattern.matches(".*_\\d+", name)) {
                            // Uses the first underscore. For "my_file_3" the number part is
                            // "file_3", parsing fails, and the catch produces "my_1".
                            val str = name.substring(0, name.indexOf("_"))
                            try {
                                val numStr = name.substring(name.indexOf("_") + 1)
                                val num = Integer.parseInt(numStr) + index
                                "${str}_${num}"
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                                "${str}_${index}"
                            }
                        }else "$name${"_"}$index"
                        file = File(downloadsDir, "$tmp$endName")
                        Log.e("AndroidQStorageUtils", "change " + file.name)
                    } while (file.exists())
                    Log.e("AndroidQStorageUtils", "end " + file.name)
                }
            }
            // Canonical paths resolve ".." and separators in fileName, so a name such as "../x"
            // yields null instead of a file outside Downloads.
            return if (isInsideDir(downloadsDir, file)) file else null
        }
        return null
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        val basePath = dir.canonicalPath
        // The trailing separator stops a sibling such as "/Download2/x" from matching the prefix
        // "/Download".
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }
    /**
     * 创建下载任务
     */
    fun createDownLoadTask(): DownloadTask? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE,DefaultMediaTypeManager.getTypeByFileName(fileName))
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // A null uri sends control to the retry branch, which uses a changed display name.
            var uri = ContextHolder.context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            if (uri!=null) {
                this.uri = uri.toString()
                // The path is read back from the DATA column, and fileName is taken from it.
                // MediaStore may store a different name than the one requested, and an empty path
                // gives an empty fileName.
                filePath = AndroidQStorageUtils.queryColumnValue(ContextHolder.context, uri, MediaStore.Downloads.DATA)?:""
                fileName = File(filePath).name
                GlobalScope.launch {
                    AppDatabase.getInstance().downloadInfoDao().insert(this@DownloadInfo)
                }
            } else {
                var temp = fileName.substringBefore(".")
                // For "song.mp3", temp is "song" and the retry name is "song" plus a UUID plus
                // ".mp3". replace changes every occurrence of temp in the name.
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName.replace(temp,temp+UUID.randomUUID().toString()))
                uri = ContextHolder.context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri == null) {
                    GlobalScope.launch(Dispatchers.Main) {
                        Toast.makeText(
                            ContextHolder.context,
                            R.string.download_fail,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return null
                }
                this.uri = uri.toString()
                filePath = AndroidQStorageUtils.queryColumnValue(ContextHolder.context, uri, MediaStore.Downloads.DATA)?:""
                fileName = File(filePath).name
                GlobalScope.launch {
                        AppDatabase.getInstance().downloadInfoDao().insert(this@DownloadInfo)
                    }
            }
            // uri is non-null in both branches here. The task reports progress at most every 200
            // ms, on a background thread, over one connection.
            return DownloadTask.Builder(url, uri)
                // the minimal interval millisecond for callback progress
                .setMinIntervalMillisCallbackProcess(200)
                .setAutoCallbackToUIThread(false) //强制多线程回调
                .setConnectionCount(1) //不多线程下载
                .build()
        } else {
            val file = createFile()
            // apply returns the non-null file, so the run block executes only when createFile
            // returned null.
            file?.apply {
                this@DownloadInfo.fileName = name
                this@DownloadInfo.filePath = absolutePath
                GlobalScope.launch {
                    AppDatabase.getInstance().downloadInfoDao().insert(this@DownloadInfo)
                }
            }?: kotlin.run {
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(
                        ContextHolder.context,
                        R.string.download_fail,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return null
            }

            return DownloadTask.Builder(url, file)
                // the minimal interval millisecond for callback progress
                .setMinIntervalMillisCallbackProcess(200)
                .setAutoCallbackToUIThread(false) //强制多线程回调
                .setConnectionCount(1) //不多线程下载
                .build()
        }
    }

    /**
     * Written out by hand so the ignored fields exData and icon appear, which the generated
     * data-class toString would leave out.
     */
    override fun toString(): String {
        return "DownloadInfo(id=$id, fileName='$fileName', url='$url', filePath='$filePath', sMd5='$sMd5', title='$title', totalLenght=$totalLenght, downFinish=$downFinish, toTargetDir=$toTargetDir, time='$time', exData=$exData, uri=$uri, icon=$icon)"
    }
}
