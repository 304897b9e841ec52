/*
 * Turns okdownload task callbacks into UI status updates and stored download state. infoReady
 * caches the total length and its readable text in the two fields. progress reads those fields to
 * build the fraction, progress text and speed text, and posts RUNNING statuses on the
 * "download_state" LiveEventBus channel. taskEnd posts a COMPLETED or IDLE status, and after a
 * completion it looks up the record by URL, opens APK files or shows a toast, then marks the
 * record finished. Because the fields are shared across calls, the text is set only once infoReady
 * has run.
 */
package com.misaren.fbrowser.ui.download

import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.Util
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.livevent.LiveEventBus
import com.misaren.fbrowser.utils.AndroidQStorageUtils
import com.misaren.fbrowser.utils.ContextHolder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.toast

/**
 * A single instance keeps totalLength and totalLengthText between callbacks, so they hold whatever
 * the last infoReady or taskStart call wrote.
 */
class DownloadListenerWithSpeed(val appDatabase: AppDatabase) : DownloadListener4WithSpeed() {

    /**
     * Set only in infoReady; taskEnd reads it with !! when it posts the completed status.
     */
    var totalLengthText : String? = null
    var totalLength : Long = 0

    override fun taskStart(task: DownloadTask) {

        // The whole block runs on the main dispatcher, including the DAO lookup and insert.
        GlobalScope.launch(Dispatchers.Main) {

            ContextHolder.context.toast(R.string.download_start)

            // If the task has no breakpoint info yet, the toast still shows but nothing is written
            // to the database.
            val info = task.info ?: return@launch
            val totalLength = info.totalLength
            Log.e("DownLoadListener","totalLength ${totalLength} ")
            this@DownloadListenerWithSpeed.totalLength = totalLength
            val dao = appDatabase.downloadInfoDao()
            // Only a task whose URL already has a stored record gets its length updated; insert is
            // given the same record back.
            val downInfo = dao.findByUrl(task.url)
            if (downInfo != null) {
                downInfo.totalLenght = totalLength
                dao.insert(downInfo)
            }
        }
    }

    override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo?, blockSpeed: SpeedCalculator) {
    }

    override fun taskEnd(
        task: DownloadTask,
        cause: EndCause,
        realCause: Exception?,
        taskSpeed: SpeedCalculator
    ) {

        Log.e("taskEnd", "task ${task} >>  $cause >> $realCause")

        // Any cause other than these three matches no branch, so no status is posted and the
        // record is left alone.
        when(cause) {
            EndCause.COMPLETED -> {
                // A completion is reported with fraction 1, the total length text as the progress
                // text and an empty speed text.
                LiveEventBus.get<DownloadStatus>("download_state")
                    .postValue(
                        DownloadStatus(
                            task,
                            StatusUtil.Status.COMPLETED,
                            1f,
                            totalLengthText!!,
                            ""
                        )
                    )

                // The database work runs off the main thread; the toasts below switch to Main.
                GlobalScope.launch {
                    val dao = appDatabase.downloadInfoDao()
                    val downinfo = dao.findByUrl(task.url) ?: return@launch
                    // APK files are opened through AndroidQStorageUtils instead of showing the
                    // completion toast; a blank stored path shows an error toast instead.
                    if(downinfo.fileName.endsWith(".apk")){
                        val context = ContextHolder.context
                        val filePath = downinfo.filePath
                        if (TextUtils.isEmpty(filePath)) {
                            withContext(Dispatchers.Main) {
                                context?.toast("打开文件失败")
                            }
                        } else {
                            Log.e("AndroidQ", filePath!!)
                            AndroidQStorageUtils.openFile(context, File(filePath))
                        }

                    }else{

                        withContext(Dispatchers.Main) {
                            ContextHolder.context.toast(downinfo.fileName + ContextHolder.context.resources.getString(R.string.download_complete))
                        }
                    }

                    // Once the lookup succeeds, the record is marked finished in every branch,
                    // even when the APK path was blank.
                    downinfo.downFinish = true
                    dao.insert(downinfo)
                }

            }
            EndCause.ERROR -> {
                // An error only shows a toast; no status is posted and the record is not changed.
                GlobalScope.launch(Dispatchers.Main) {
                    ContextHolder.context.toast(R.string.download_error)
                }
            }
            EndCause.CANCELED -> {

                // A cancel posts IDLE with a zero fraction so that observers reset their progress.
                LiveEventBus.get<DownloadStatus>("download_state")
                    .postValue(DownloadStatus(task, StatusUtil.Status.IDLE, 0f, "", ""))
            }
        }
    }

    override fun progressBlock(
        task: DownloadTask,
        blockIndex: Int,
        currentBlockOffset: Long,
        blockSpeed: SpeedCalculator
    ) {
    }

    override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {


        // humanReadableBytes with si=true uses 1000-based units, so 1,000,000 bytes reads "1.0 MB"
        // and the text looks like "1.0 MB/4.0 MB".
        val processText = StringBuilder()
            .append(Util.humanReadableBytes(currentOffset, true))
            .append("/")
            .append(totalLengthText)
            .toString()

        var percent = 0f

        // When the length is unknown (zero), the fraction stays 0 rather than dividing by zero;
        // 250 of 1000 bytes gives 0.25.
        if (totalLength > 0) {
            percent = currentOffset.toFloat() / totalLength
            Log.e("DownLoadListener","percent ${currentOffset} /$totalLength = $percent ")
        }

        // Reuse the last sampled rate for up to a second; flush a new sample once enough time has passed
        val speed = synchronized(taskSpeed) {
            val blockUntilNow =
                SystemClock.uptimeMillis() - taskSpeed.timestamp
            // A sample younger than 1000 ms with a nonzero rate is reused. A zero rate younger
            // than 500 ms is returned as 0, so 300 ms after the last sample this gives 0. Any
            // other case takes a fresh sample.
            val justNow =
                blockUntilNow < 1000 && taskSpeed.bytesPerSecond != 0L
            if (justNow) taskSpeed.bytesPerSecond else {
                if (taskSpeed.bytesPerSecond == 0L && blockUntilNow < 500) {
                    taskSpeed.bytesPerSecond
                } else {
                    take(taskSpeed)
                }
            }
        }
        val speedText = StringBuilder().append(Util.humanReadableBytes(speed, true)).append("/s").toString()

        val downloadSpeed = "$processText($speedText)"

        Log.e("DownLoadListener","onProgressWithSpeed ${percent} ${downloadSpeed}")

        // A full fraction is not posted here; taskEnd reports the completion.
        if(percent < 1){
            LiveEventBus.get<DownloadStatus>("download_state")
                .postValue(DownloadStatus(task, StatusUtil.Status.RUNNING, percent, processText, speedText))
        }

    }

    // Turns the bytes counted since the last sample into a bytes-per-second rate and resets the counter
    private fun take(speedCalculator: SpeedCalculator) : Long {
        synchronized(speedCalculator) {
            val now = SystemClock.uptimeMillis()
            val bytes: Long = speedCalculator.increaseBytes
            // Taking at least 1 ms avoids dividing by zero when two samples fall in the same
            // millisecond; 50,000 bytes over 500 ms gives 50000 / 500 × 1000 = 100,000 B/s.
            val elapsed: Long = Math.max(1, now - speedCalculator.timestamp)
            // The counter and timestamp are reset together so the next sample measures only bytes
            // that arrive after now.
            speedCalculator.increaseBytes = 0
            speedCalculator.timestamp = now
            speedCalculator.bytesPerSecond = (bytes.toFloat() / elapsed.toFloat() * 1000.toFloat()).toLong()
            return speedCalculator.bytesPerSecond
        }
    }

    override fun infoReady(
        task: DownloadTask,
        info: BreakpointInfo,
        isFromBeginning: Boolean,
        model: Listener4SpeedAssistExtend.Listener4SpeedModel
    ) {

        // This is the only place both fields are set together, so progress and taskEnd depend on
        // it running first.
        totalLength = info.totalLength
        totalLengthText = Util.humanReadableBytes(totalLength, true)
    }

    override fun connectStart(
        task: DownloadTask,
        blockIndex: Int,
        requestHeaderFields: MutableMap<String, MutableList<String>>
    ) {
    }

    override fun connectEnd(
        task: DownloadTask,
        blockIndex: Int,
        responseCode: Int,
        responseHeaderFields: MutableMap<String, MutableList<String>>
    ) {

    }

}
