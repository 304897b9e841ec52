package com.misaren.fbrowser.ui.download

import com.liulishuo.okdownload.DownloadTask

/**
 * Keeps a task's last shown state (callback or end-cause name, offset, total) in the task's own
 * tags, so a row bound later can show it again.
 */
object TagUtil {
    private const val KEY_STATUS = 0
    private const val KEY_OFFSET = 1
    private const val KEY_TOTAL = 2

    fun saveStatus(task: DownloadTask, status: String) {
        task.addTag(KEY_STATUS, status)
    }

    fun getStatus(task: DownloadTask): String? = task.getTag(KEY_STATUS) as String?

    fun saveOffset(task: DownloadTask, offset: Long) {
        task.addTag(KEY_OFFSET, offset)
    }

    fun getOffset(task: DownloadTask): Long = task.getTag(KEY_OFFSET) as Long? ?: 0L

    fun saveTotal(task: DownloadTask, total: Long) {
        task.addTag(KEY_TOTAL, total)
    }

    fun getTotal(task: DownloadTask): Long = task.getTag(KEY_TOTAL) as Long? ?: 0L

    fun clearProceedTask(task: DownloadTask) {
        task.removeTag(KEY_STATUS)
        task.removeTag(KEY_OFFSET)
        task.removeTag(KEY_TOTAL)
    }
}
