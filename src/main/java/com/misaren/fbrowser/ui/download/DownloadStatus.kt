package com.misaren.fbrowser.ui.download

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil

/**
 * 下载状态实体
 * status : 下载状态 {@link StatusUtil.Status}
 * process : 下载进度
 * processSizeStr : 已下载/总大小 字符串
 * speed : 下载速度 字符串
 * task : 任务 {@link DownloadTask}
 */
data class DownloadStatus(
    val task: DownloadTask,
    val status: StatusUtil.Status,
    val process: Float,
    val processSizeStr: String,
    val speed: String,
) {
    /**
     * Overrides the generated toString, so log output carries the label "DownStatus" instead of
     * the class name.
     */
    override fun toString(): String {
        return "DownStatus(task=$task, status=$status, process=$process, processSizeStr='$processSizeStr', speed='$speed')"
    }
}
