/*
 * Works out an okdownload task's state by combining the breakpoint store's saved progress with the
 * download dispatcher's live queues. The url, parentPath and filename overloads build a task with
 * createFinder and pass it on, so both forms give the same answer. getStatus first asks
 * isCompletedOrUnknown, which reads the stored record and checks the target file through exist,
 * and only consults the dispatcher when that result is not COMPLETED.
 */
package com.misaren.fbrowser.ui.download

import android.os.Build
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.StatusUtil.Status
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.misaren.fbrowser.utils.LogHelper
import java.io.File
import java.io.FileNotFoundException

object StatusHelper {

    fun isSameTaskPendingOrRunning(task: DownloadTask?): Boolean {
        val sameTask = OkDownload.with().downloadDispatcher().findSameTask(task)
        return sameTask != null
    }

    fun getStatus(task: DownloadTask): Status {
        val basicStatus = isCompletedOrUnknown(task)
        // A finished file wins over queue state. Otherwise PENDING is checked before RUNNING, and
        // the stored status is the fallback.
        if (basicStatus === Status.COMPLETED) {
            return Status.COMPLETED
        } else {
            val dispatcher = OkDownload.with().downloadDispatcher()
            return if (dispatcher.isPending(task)) {
                Status.PENDING
            } else if (dispatcher.isRunning(task)) {
                Status.RUNNING
            } else {
                basicStatus
            }
        }
    }

    fun getStatus(url: String?, parentPath: String?, filename: String?): Status {
        return getStatus(createFinder(url, parentPath, filename))
    }

    fun isCompleted(task: DownloadTask): Boolean {
        return isCompletedOrUnknown(task) === Status.COMPLETED
    }

    fun isCompletedOrUnknown(task: DownloadTask): Status {
        val store = OkDownload.with().breakpointStore()
        val info = store.get(task.id)
        val taskFilename = task.filename
        val parentFile = task.parentFile
        val file = task.file
        if (info == null) {
            // With no record, a memory-only store or a dirty entry for this id gives UNKNOWN
            // without looking at the disk.
            if (store.isOnlyMemoryCache || store.isFileDirty(task.id)) {
                return Status.UNKNOWN
            }
            if (file != null && exist(task)) {
                return Status.COMPLETED
            }
            // A filename remembered from an earlier response for this url can still mark the
            // download COMPLETED under parentFile.
            val filename = store.getResponseFilename(task.url)
            if (filename != null && File(parentFile, filename).exists()) {
                return Status.COMPLETED
            }
            return Status.UNKNOWN
        }
        // A non-chunked record with no known length cannot be judged.
        if (!info.isChunked && info.totalLength <= 0) {
            return Status.UNKNOWN
        }
        // For example, totalLength 100 with totalOffset 100 and an existing matching file gives
        // COMPLETED. With totalOffset 40 the same file falls through to IDLE below.
        if (file != null && file == info.file && exist(task)
            && info.totalOffset == info.totalLength
        ) {
            return Status.COMPLETED
        }
        // A task built without a filename counts as IDLE when the stored record's own file exists.
        if (taskFilename == null && info.file != null && info.file!!.exists()) {
            return Status.IDLE
        }
        if (file != null && file == info.file && exist(task)) {
            return Status.IDLE
        }
        return Status.UNKNOWN
    }

    fun isCompleted(url: String?, parentPath: String?, filename: String?): Boolean {
        return isCompleted(createFinder(url, parentPath, filename))
    }

    fun getCurrentInfo(url: String?, parentPath: String?, filename: String?): BreakpointInfo? {
        return getCurrentInfo(createFinder(url, parentPath, filename))
    }

    fun getCurrentInfo(task: DownloadTask?): BreakpointInfo? {
        val store = OkDownload.with().breakpointStore()
        val info = store.get(store.findOrCreateId(task!!))
        return info?.copy()
    }

    /**
     * The `!!` operators throw when url or parentPath is null.
     */
    fun createFinder(url: String?, parentPath: String?, filename: String?): DownloadTask {
        return DownloadTask.Builder(url!!, parentPath!!, filename)
            .build()
    }

    private fun exist(task: DownloadTask): Boolean {
        // Below Android Q a plain file check is used. From Q on, the task's uri is opened for
        // reading through the ContentResolver instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val file = task.file
            return file != null && file.exists()
        }
        val context = OkDownload.with().context()
        val contentResolver = context.contentResolver
        return try {
            // `use` closes the descriptor. A null descriptor gives false, and a missing file is
            // logged and gives false.
            contentResolver.openAssetFileDescriptor(task.uri, "r")?.use { return true } ?: false
        } catch (e: FileNotFoundException) {
            LogHelper.e("status", e)
            false
        }
    }
}
