package com.misaren.fbrowser.ui.download

import android.widget.ProgressBar
import com.liulishuo.okdownload.core.Util

/**
 * Shows Long byte counts on an Int ProgressBar: the bar's max is the total divided down to fit an
 * Int, and that divisor is kept in the bar's tag for the later offsets.
 */
object ProgressUtil {

    fun calcProgressToViewAndMark(bar: ProgressBar, offset: Long, total: Long, anim: Boolean) {
        val scale = if (total > Int.MAX_VALUE) total / Int.MAX_VALUE + 1 else 1L
        bar.tag = scale
        bar.max = (total / scale).toInt()
        setProgress(bar, (offset / scale).toInt(), anim)
    }

    fun updateProgressToViewWithMark(bar: ProgressBar, offset: Long, anim: Boolean) {
        val scale = bar.tag as Long? ?: 1L
        setProgress(bar, (offset / scale).toInt(), anim)
    }

    fun humanReadableBytes(bytes: Long, si: Boolean): String = Util.humanReadableBytes(bytes, si)

    private fun setProgress(bar: ProgressBar, progress: Int, anim: Boolean) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            bar.setProgress(progress, anim)
        } else {
            bar.progress = progress
        }
    }
}
