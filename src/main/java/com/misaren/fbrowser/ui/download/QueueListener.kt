/*
 * Keeps download list rows in step with OkDownload events. QueueListener maps task ids to the view
 * holders showing them. As the library reports start, connect, progress, retry and end, it writes
 * the mapped row's status text, size text, progress bar and action button. Each callback first
 * records status, offset or total with TagUtil, so resetInfo can later redraw a freshly bound row
 * from those values without waiting for the next event. When no status has been stored, resetInfo
 * asks StatusHelper instead and saves what it finds. A row gets event updates only after bind has
 * mapped it, and clearBoundHolder drops every mapping.
 */
package com.misaren.fbrowser.ui.download

import android.util.SparseArray
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.github.nukc.recycleradapter.dsl.ViewHolderDsl
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import com.misaren.fbrowser.R
import com.misaren.fbrowser.download.DownloadItem
import com.misaren.fbrowser.utils.LogHelper

// Child views of a download item, looked up on every access
private val View?.tv_name: TextView get() = this!!.findViewById<TextView>(R.id.tv_name)
private val View?.tv_status: TextView get() = this!!.findViewById<TextView>(R.id.tv_status)
private val View?.tv_size: TextView get() = this!!.findViewById<TextView>(R.id.tv_size)
private val View?.progressbar: ProgressBar get() = this!!.findViewById<ProgressBar>(R.id.progressbar)
private val View?.btn_action: TextView get() = this!!.findViewById<TextView>(R.id.btn_action)

class QueueListener : DownloadListener1() {

    // Task id to the holder currently showing that task; bind keeps each holder under at most one
    // id, so a recycled row stops getting events for its old task.
    private val holderMap = SparseArray<ViewHolderDsl<DownloadItem>>()

    fun clearBoundHolder() {
        holderMap.clear()
    }

    // Null when no row is bound to this task id; callbacks then only update the stored tags.
    private fun getHolder(task: DownloadTask): ViewHolderDsl<DownloadItem>? {
        return holderMap.get(task.id)
    }

    // Holders without a task are skipped. Otherwise the holder's old entry is removed first; for
    // example, a holder that showed task 3 and is rebound to task 7 ends up only under key 7.
    // Putting to an id already held by another holder replaces that holder.
    fun bind(holder: ViewHolderDsl<DownloadItem>) {
        if (holder.data.task == null) {
            LogHelper.i(TAG, "task is null， with $holder")
            return
        }
        LogHelper.i(TAG, "bind ${holder.data.task!!.id} with $holder")

        // SparseArray is searched by key, so finding a holder by identity needs this linear scan;
        // stopping at the first match relies on the one-id-per-holder rule.
        for (i in 0 until holderMap.size()) {
            if (holderMap.valueAt(i) === holder) {
                holderMap.removeAt(i)
                break
            }
        }
        holderMap.put(holder.data.task!!.id, holder)
    }

    // Redraws every child view of the row from the item and from stored state, so a reused row
    // shows no values left over from its previous item.
    fun resetInfo(holder: ViewHolderDsl<DownloadItem>) {
        val item = holder.data
        val view = holder.containerView

        view.tv_name.text = item.fileName
        val task = holder.data.task
        // With no task, the row shows the missing-file text and an empty bar, and its size comes
        // from item.totalLength or is hidden.
        if (task == null) {
            view.tv_status.setText(R.string.file_does_not_exist)
            view.progressbar.progress = 0
            setSizeInfo(view.tv_size, item, null)
            return
        }

        // A non-null status is a string saved earlier, either by a callback below or by the
        // StatusHelper branch of this method.
        val status = TagUtil.getStatus(task)
        if (status != null) {
            view.tv_status.text = status
            if (status == EndCause.COMPLETED.name) {
                view.progressbar.progress = view.progressbar.max
            } else {
                val total = TagUtil.getTotal(task)
                // A saved total of 0 gives an empty bar instead of handing a zero total to
                // ProgressUtil.
                if (total == 0L) {
                    view.progressbar.progress = 0
                } else {
                    ProgressUtil.calcProgressToViewAndMark(
                            view.progressbar, TagUtil.getOffset(task), total, false)
                }
            }
            setSizeInfo(view.tv_size, item, task.info)

            val textRes: Int
            // States where the download is ongoing or busy offer pause, completion offers open,
            // error and pre-allocation failure offer retry, and anything else offers download; for
            // example, "retry" maps to the pause label.
            when (status) {
                "progress", "taskStart", "connected", "retry" -> textRes = R.string.download_action_pause
                EndCause.COMPLETED.name -> textRes = R.string.download_action_open
                EndCause.ERROR.name, EndCause.PRE_ALLOCATE_FAILED.name -> textRes = R.string.download_action_retry
                EndCause.CANCELED.name -> textRes = R.string.download
                EndCause.SAME_TASK_BUSY.name, EndCause.FILE_BUSY.name -> textRes = R.string.download_action_pause
                else -> textRes = R.string.download
            }
            view.btn_action.setText(textRes)
        } else {

            // Saving the checked status means the next resetInfo for this task takes the
            // stored-status branch above.
            val checkStatus = StatusHelper.getStatus(task)
            TagUtil.saveStatus(task, checkStatus.toString())
            if (checkStatus == StatusUtil.Status.COMPLETED) {
                view.tv_status.text = EndCause.COMPLETED.name
                view.progressbar.progress = view.progressbar.max
                view.btn_action.setText(R.string.download_action_open)
                setSizeInfo(view.tv_size, item, task.info)
            } else {
                when (checkStatus) {
                    StatusUtil.Status.IDLE -> view.tv_status.setText(R.string.state_idle)
                    StatusUtil.Status.PENDING -> view.tv_status.setText(R.string.state_pending)
                    StatusUtil.Status.RUNNING -> view.tv_status.setText(R.string.state_running)
                    else -> view.tv_status.setText(R.string.state_unknown)
                }
                when (checkStatus) {
                    StatusUtil.Status.RUNNING, StatusUtil.Status.PENDING -> view.btn_action.setText(R.string.download_pause)
                    else -> view.btn_action.setText(R.string.download)
                }

                // For UNKNOWN no breakpoint info is looked up and the bar is emptied.
                if (checkStatus == StatusUtil.Status.UNKNOWN) {
                    view.progressbar.progress = 0
                } else {
                    // Found info is saved as total and offset for later redraws; for example, an
                    // offset of 5 MB out of 10 MB fills half the bar.
                    val info: BreakpointInfo? = StatusHelper.getCurrentInfo(task)
                    if (info != null) {
                        TagUtil.saveTotal(task, info.totalLength)
                        TagUtil.saveOffset(task, info.totalOffset)

                        ProgressUtil.calcProgressToViewAndMark(
                                view.progressbar, info.totalOffset, info.totalLength, false)
                    } else {
                        // The setSizeInfo call below makes the size visible again when
                        // item.totalLength is non-zero.
                        view.tv_size.visibility = View.INVISIBLE
                        view.progressbar.progress = 0
                    }
                    setSizeInfo(view.tv_size, item, info)
                }
            }
        }
    }

    // Only status text and button change here; the bar and size keep their current values.
    override fun taskStart(task: DownloadTask, model: Listener1Assist.Listener1Model) {
        TagUtil.saveStatus(task, "taskStart")
        val holder = getHolder(task)
        if (holder != null) {
            holder.containerView.tv_status.text = "taskStart"
            holder.containerView.btn_action.setText(R.string.download_action_pause)
        }
    }

    // The cause string is saved as the status, which resetInfo later compares against EndCause
    // names.
    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, model: Listener1Assist.Listener1Model) {
        val status = cause.toString()
        TagUtil.saveStatus(task, status)
        LogHelper.e(TAG, "${task.url} end with: $cause")
        val holder = getHolder(task)
        if (holder != null) {
            holder.containerView.tv_status.text = status
            if (cause == EndCause.COMPLETED) {
                holder.containerView.progressbar.progress = holder.containerView.progressbar.max
                holder.containerView.btn_action.setText(R.string.download_action_open)
                val total = TagUtil.getTotal(task)
                // Passing the saved total as both offset and total makes setSizeInfo print a
                // single size.
                setSizeInfo(holder.containerView.tv_size, total, total)
            } else if (cause == EndCause.CANCELED) {
                holder.containerView.btn_action.setText(R.string.download)
            } else if (cause == EndCause.ERROR) {
                holder.containerView.btn_action.setText(R.string.download_action_retry)
            }
        }
    }

    // Only the offset is saved and passed to ProgressUtil here, unlike connected and resetInfo,
    // which pass offset and total through calcProgressToViewAndMark.
    override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
        TagUtil.saveStatus(task, "progress")
        TagUtil.saveOffset(task, currentOffset)

        val holder = getHolder(task)
        if (holder != null) {
            holder.containerView.tv_status.text = "progress"

            setSizeInfo(holder.containerView.tv_size, currentOffset, totalLength)
            LogHelper.e(TAG, "progress ${task.id} with $holder")
            ProgressUtil.updateProgressToViewWithMark(holder.containerView.progressbar, currentOffset, false)
        }
    }

    // Among the callbacks, only this one saves the total length, which taskEnd and resetInfo read
    // back.
    override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {
        TagUtil.saveStatus(task, "connected")
        TagUtil.saveOffset(task, currentOffset)
        TagUtil.saveTotal(task, totalLength)

        val holder = getHolder(task)
        if (holder != null) {
            holder.containerView.tv_status.text = "connected"
            setSizeInfo(holder.containerView.tv_size, currentOffset, totalLength)
            holder.containerView.btn_action.setText(R.string.download_action_pause)

            ProgressUtil.calcProgressToViewAndMark(
                    holder.containerView.progressbar, currentOffset, totalLength, false)
        }
    }

    // Only the status text changes on retry; the button keeps its label.
    override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
        TagUtil.saveStatus(task, "retry")
        val holder = getHolder(task)
        holder?.containerView?.tv_status?.text = "retry"
    }

    private val TAG = "QueueListener"

    // Prefers item.totalLength, shown as one size because offset and total are equal. Without it,
    // breakpoint info gives offset and total, and with neither the size is hidden.
    private fun setSizeInfo(tv: TextView, item: DownloadItem, info: BreakpointInfo?) {
        if (item.totalLength != 0L) {
            setSizeInfo(tv, item.totalLength, item.totalLength)
        } else if (info != null) {
            setSizeInfo(tv, info.totalOffset, info.totalLength)
        } else {
            tv.visibility = View.INVISIBLE
        }
    }

    // Making the view visible undoes any earlier INVISIBLE. Equal values print only the total; for
    // example, 1 MB of 4 MB prints both sizes joined by a slash.
    private fun setSizeInfo(tv: TextView, currentOffset: Long, totalLength: Long) {
        tv.visibility = View.VISIBLE
        if (currentOffset == totalLength) {
            tv.text = ProgressUtil.humanReadableBytes(totalLength, true)
        } else {
            tv.text = ProgressUtil.humanReadableBytes(currentOffset, true) + "/" + ProgressUtil.humanReadableBytes(totalLength, true)
        }
    }
}
