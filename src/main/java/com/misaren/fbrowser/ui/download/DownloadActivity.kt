/*
 * Shows a paged list of download items in a RecyclerView, where each row's button starts, pauses,
 * resumes or opens its download depending on the task's recorded status. A QueueListener is
 * registered with the DownloadManager singleton in onCreate, and every row binds to it so progress
 * updates reach the visible holders. In onDestroy it is unregistered and its bound holders are
 * cleared. Items come from DownloadViewModel: notifyRefresh replaces the whole list, and notifyAdd
 * appends pages requested through nextPage when load-more fires. A long press deletes one item,
 * and the options menu pauses, starts or clears all downloads.
 */
package com.misaren.fbrowser.ui.download

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.github.nukc.LoadMoreWrapper.LoadMoreAdapter
import com.github.nukc.LoadMoreWrapper.LoadMoreWrapper
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.github.nukc.recycleradapter.dsl.ProviderDsl
import com.github.nukc.recycleradapter.dsl.setup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.cause.EndCause
import com.misaren.fbrowser.R
import com.misaren.fbrowser.download.DownloadItem
import com.misaren.fbrowser.download.DownloadManager
import com.misaren.fbrowser.download.FileMimeTypeHelper
import com.misaren.fbrowser.extension.add
import com.misaren.fbrowser.extension.loadmore
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.utils.SystemBarHelper
import com.misaren.fbrowser.web.dialog.OpenFileBottomSheetDialog
import com.misaren.fbrowser.web.sniffer.SniffHelper
import kotlinx.android.synthetic.main.item_download.*

class DownloadActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_download)
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setupToolbar(toolbar)
            SystemBarHelper.immersiveStatusBar(this, 0f)
            SystemBarHelper.setHeightAndPadding(this, toolbar)
            // Created and registered before the adapter is set up, because the row click and bind
            // blocks below call bind on it; touching the lateinit field earlier would throw.
            queueListener = QueueListener()
            DownloadManager.instance.register(queueListener)
            findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
            adapter = findViewById<RecyclerView>(R.id.recycler_view).setup(LinearLayoutManager(this)) {
                val dsl = ProviderDsl<DownloadItem>(DownloadItem::class.java)
                dsl.res(R.layout.item_download) {
                    btn_action.setOnClickListener {
                        // A null task means okdownload has nothing for this item yet, so a task is
                        // created and started, and this holder is bound so it receives the new
                        // task's progress.
                        val task = data.task
                        if (task == null) {
                            DownloadManager.instance.createTaskAndStart(data)
                            queueListener.bind(this)
                        } else {
                            // The status string kept by TagUtil is checked first; it mixes
                            // callback names with StatusUtil.Status and EndCause enum names,
                            // compared through name. For example, a task tagged "retry" is paused,
                            // and one tagged COMPLETED opens its file.
                            val status = TagUtil.getStatus(task)
                            if (status != null) {
                                when (status) {
                                    "progress",
                                    "taskStart",
                                    "connected",
                                    "retry",
                                    StatusUtil.Status.RUNNING.name,
                                    StatusUtil.Status.PENDING.name,
                                    EndCause.SAME_TASK_BUSY.name,
                                    EndCause.FILE_BUSY.name -> DownloadManager.instance.pause(task)
                                    EndCause.COMPLETED.name -> openFile(data)
                                    // UNKNOWN drops the old task and builds a fresh one from the
                                    // item. Any other tag, such as an error cause, re-enqueues the
                                    // existing task.
                                    StatusUtil.Status.UNKNOWN.name -> {
                                        data.task = null
                                        DownloadManager.instance.createTaskAndStart(data)
                                        queueListener.bind(this)
                                    }
                                    else -> DownloadManager.instance.enqueue(task)
                                }
                            } else {
                                // No recorded tag status, fall back to okdownload's own status
                                when (StatusHelper.getStatus(task)) {
                                    // Without a tag, an IDLE task is enqueued, a RUNNING one is
                                    // paused, a COMPLETED one is opened, and any other status only
                                    // shows a toast.
                                    StatusUtil.Status.IDLE -> DownloadManager.instance.enqueue(task)
                                    StatusUtil.Status.RUNNING -> DownloadManager.instance.pause(task)
                                    StatusUtil.Status.COMPLETED -> openFile(data)
                                    else -> Toast.makeText(this@DownloadActivity, "Unknown", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }

                    itemView.setOnLongClickListener {
                        // The popup is anchored on the name view. Returning true from the
                        // long-click listener consumes the event so no normal click follows.
                        val menu = PopupMenu(it.context, tv_name)
                        menu.inflate(R.menu.download_item_option)
                        menu.setOnMenuItemClickListener { item ->
                            if (item.itemId == R.id.menu_delete) {
                                // The row is removed from the adapter using the holder's current
                                // position, and only then is the item removed from the
                                // DownloadManager.
                                adapter.remove(adapterPosition)
                                DownloadManager.instance.remove(data)
                            }
                            false
                        }
                        menu.show()
                        true
                    }
                }
                dsl.bind {
                    // Images and videos get a thumbnail that Glide loads from the download URL,
                    // with the unknown-file icon on error. APKs show the app icon when appInfo has
                    // one and a generic APK icon otherwise.
                    if (FileMimeTypeHelper.isImage(data.mimeType) || FileMimeTypeHelper.isVideo(data.mimeType)) {
                        Glide
                            .with(iv_icon.context)
                            .load(data.url)
                            .error(R.drawable.ic_file_unknow)
                            .transform(CenterCrop())
                            .into(iv_icon)
                    } else if (FileMimeTypeHelper.isApk(data)) {
                        if (data.appInfo?.icon == null) {
                            iv_icon.setImageResource(R.drawable.ic_apk)
                        } else {
                            iv_icon.setImageDrawable(data.appInfo?.icon)
                        }
                    } else {
                        iv_icon.setImageResource(R.drawable.ic_file_unknow)
                    }

                    // This runs on every bind, including for recycled holders, so each holder is
                    // re-bound to the listener and its displayed info is reset for the item it now
                    // shows.
                    queueListener.bind(this)
                    queueListener.resetInfo(this)
                }
                builder.register(dsl.build())
            }

            findViewById<RecyclerView>(R.id.recycler_view).loadmore {
                loadMoreWrapper = this
                setShowNoMoreEnabled(true)
                // Load-more stays off until the first page shows whether more items can exist.
                setLoadMoreEnabled(false)
                setListener(object : LoadMoreAdapter.OnLoadMoreListener {
                    override fun onLoadMore(enabled: LoadMoreAdapter.Enabled) {
                        viewModel.nextPage()
                    }
                })
            }

            viewModel.notifyRefresh.observe(this, Observer {
                // Pages hold 10 items. A refresh with 10 or more items enables load-more; with 7,
                // for example, it stays disabled and no next page is requested.
                loadMoreWrapper.setLoadMoreEnabled(it.size >= 10)
                adapter.refresh(it)
            })

            viewModel.notifyAdd.observe(this, Observer {
                // The second argument is true when fewer than 10 items arrive, which marks the end
                // of the list.
                findViewById<RecyclerView>(R.id.recycler_view).add(it, it.size < 10)
            })
            viewModel.load()
    }

    private lateinit var queueListener: QueueListener
    private lateinit var loadMoreWrapper: LoadMoreWrapper
    private lateinit var adapter: RecyclerAdapter
    val viewModel: DownloadViewModel by viewModels<DownloadViewModel>()

    fun openFile(item: DownloadItem) {
        val intent = Intent(Intent.ACTION_VIEW)
        // An empty MIME type becomes a wildcard, and application/octet-stream is treated as an APK
        // so an installer can handle it.
        val mimeType = if (item.mimeType.isNullOrEmpty()) {
            "*/*"
        } else if (item.mimeType == "application/octet-stream") {
            "application/vnd.android.package-archive"
        } else {
            item.mimeType
        }

        // m3u8 playlists are handed to OpenFileBottomSheetDialog and never reach the view intent.
        if (SniffHelper.isEndWithExt(item.url, ".m3u8")) {
            OpenFileBottomSheetDialog.openM3U8(this, item.url)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Android7.0新增FileProvider机制
            //对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // From Android Q the stored uri string is used as is. Between N and P a FileProvider
            // URI is built with the authority packageName plus ".file.provider"; the !! throws if
            // the item has no task or the task has no file.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri.parse(item.uri)
            } else {
                FileProvider.getUriForFile(this, this.packageName + ".file.provider", item.task?.file!!)
            }

            intent.setDataAndType(uri, mimeType)

        } else {
            val uri = if (item.task?.file == null) {
                Uri.parse(item.uri)
            } else {
                Uri.fromFile(item.task?.file!!)
            }
            intent.setDataAndType(uri, mimeType)
        }
        // If no app can handle the intent, or starting it fails, the error is printed and a toast
        // is shown instead of crashing.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, R.string.no_application_found_to_open, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
            menuInflater.inflate(R.menu.download_option, menu)
            return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                // Pause-all and start-all go straight to the DownloadManager, with no
                // confirmation.
                R.id.menu_pause_all -> DownloadManager.instance.pauseAll()
                R.id.menu_start_all -> DownloadManager.instance.startAll()
                R.id.menu_delete_all -> {
                    // Clearing the list asks for confirmation first. removeAll and adapter.clear
                    // run only when the positive button is pressed.
                    MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.title_clear_download_list)
                        .setMessage(R.string.msg_clear_download_list)
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            DownloadManager.instance.removeAll()
                            adapter.clear()
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            }
            // The result of the superclass call is returned for every item, including the ones
            // handled above.
            return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
            // Each item's appInfo is set to null and its task's processed state in TagUtil is
            // cleared before the listener is unregistered.
            adapter.items.forEach {
                if (it is DownloadItem) {
                    it.appInfo = null
                    it.task?.let { task -> TagUtil.clearProceedTask(task) }
                }
            }
            DownloadManager.instance.unRegister(queueListener)
            // The bound holders are cleared after unregistering, so the listener no longer holds
            // rows of this destroyed activity.
            queueListener.clearBoundHolder()
            super.onDestroy()
    }
}
