/*
 * Keeps the app's list of downloads and runs an OkDownload task for each one. Building the
 * instance sets up the OkDownload singleton and the parallel limit, then loads the first page of
 * saved DownloadItem rows off the main thread and gives each row a DownloadTask; loadNextPage adds
 * later pages of ten. start picks a destination, which is a file in a public directory before
 * Android Q and a new MediaStore row from Q on, then saves a row and enqueues the task with one
 * shared listener. That listener passes every event on to the registered callbacks, fills in
 * lengths learned when a task connects, and on completion shows an open-file dialog.
 */
package com.misaren.fbrowser.download

import android.content.ContentValues
import android.content.Context
import android.database.CursorIndexOutOfBoundsException
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.SparseArray
import com.github.florent37.application.provider.ActivityProvider
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.breakpoint.FixIdBreakpointStoreOnSQLite
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.connection.DownloadUrlConnection
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist.Listener1Callback
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist.Listener1Model
import com.liulishuo.okdownload.kotlin.enqueue2
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.ui.download.DownloadActivity
import com.misaren.fbrowser.ui.download.StatusHelper
import com.misaren.fbrowser.ui.download.TagUtil
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.misaren.fbrowser.web.dialog.OpenFileBottomSheetDialog
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadManager {
    /**
     * Resolved on first use, which happens on the loading thread or coroutine started in init.
     */
    private val dao by lazy {
        AppDatabase.getInstance().downloadItemDao()
    }

    /**
     * Each listener event is passed to every entry here, in the order the entries were registered;
     * register and unRegister are the methods in this class that change it.
     */
    internal val callbacks: MutableList<Listener1Callback> = arrayListOf()

    // Filled and walked from background coroutines as well as the UI, so a walk reads a snapshot,
    // and every use of unknownTotalLengthItems holds its lock.
    val items: MutableList<DownloadItem> = CopyOnWriteArrayList()
    /**
     * Keyed by task id. Holds items whose totalLength was 0 when their task was built, so that
     * connected can store the real length; entries are never removed in this class.
     */
    internal val unknownTotalLengthItems = SparseArray<DownloadItem>()

    /**
     * Page size: a page p starts at row offset size * (p - 1), so page 1 starts at 0 and page 3 at
     * 20.
     */
    private val size = 10
    private var page = 1

    init {
        OkDownload.setSingletonInstance(
                OkDownload.Builder(ContextHolder.context)
                        .downloadStore(FixIdBreakpointStoreOnSQLite(ContextHolder.context))
                        // The system property fbrowser.server (the stand-in server) takes the downloads too, as it
                        // takes the app's API requests (Retrofiter); unset, URLs are used as written.
                        .connectionFactory { url -> DownloadUrlConnection.Factory().create(System.getProperty("fbrowser.server")
                                ?.let { url.replaceFirst(Regex("^\\w+://[^/]+"), it) } ?: url) }
                        .build())
        // The preference is read once, when this instance is built.
        DownloadDispatcher.setMaxParallelRunningCount(
                SharedPreferenceBrowserStorage.getInstance().downloadMaxParallelRunningCount)
        // Up to KITKAT the first page comes from the blocking loadSync on a plain thread; newer
        // versions use the suspending load in a coroutine. Both paths then bind tasks.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Thread {
                // With page still 1, this reads offset 0, limit 10.
                items += dao.loadSync(size * (page - 1), size)
                createTaskAfterInit()
            }.start()
        } else {
            GlobalScope.launch {
                items += dao.load(size * (page - 1), size)
                createTaskAfterInit()
            }
        }
    }

    /**
     * Takes the same lock that connected takes when it reads the array.
     */
    private fun registerUnknownLength(taskId: Int, item: DownloadItem) =
        synchronized(unknownTotalLengthItems) { unknownTotalLengthItems.append(taskId, item) }

    /**
     * Rebuilds a task for each loaded row from its stored url, uri and fileName. A
     * CursorIndexOutOfBoundsException is logged, and that item is left without a task; startAll
     * and createTaskAndStart build one later.
     */
    private fun createTaskAfterInit() {
        items.forEach { item ->
            try {
                val url = item.url
                val uri = Uri.parse(item.uri)
                val task = createTask(url, uri, item.fileName)
                LogHelper.e(TAG, item.id, "---", task.id)
                item.task = task
                // A stored length of 0 means the length is not yet known.
                if (item.totalLength == 0L) {
                    registerUnknownLength(task.id, item)
                }
            } catch (e: CursorIndexOutOfBoundsException) {
                LogHelper.e(TAG, "miss $item")
            }
        }
    }

    /**
     * Routes on SDK level, because from Q on the file goes through a MediaStore row instead of a
     * path in a public directory.
     */
    fun start(url: String, fileName: String, mimeType: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startGtQ(url, fileName, mimeType)
        } else {
            startLtQ(url, fileName, mimeType)
        }
    }

    /**
     * If the name is taken, it gets the current millis as a prefix, so a.pdf becomes
     * <millis>_a.pdf. The name is checked only once.
     */
    private fun startLtQ(url: String, fileName: String, mimeType: String?) {
        val mt = FileMimeTypeHelper.getMimeType(url, fileName, mimeType)
        val dir = getDirBeforeQ(mt)
        val destDir = Environment.getExternalStoragePublicDirectory(dir)
        var newName = fileName
        if (File(destDir, newName).exists()) {
            newName = "${System.currentTimeMillis()}_$newName"
        }
        // The directory URI and the file name reach the task builder separately.
        val uri = Uri.fromFile(destDir)

        startDownload(url, uri, newName, mt)
    }

    // 沙盒
    private fun startGtQ(url: String, fileName: String, mimeType: String?) {
        // From Q on, picks the MediaStore collection by MIME type, inserts a row and downloads
        // into that row's content URI.
        val resolver = ContextHolder.context.contentResolver
        val mt = FileMimeTypeHelper.getMimeType(url, fileName, mimeType)
        val uri = getContentUriForQ(mt)

        var newName = fileName
        // Whenever the query returns a cursor, the name gets a count prefix, even when the count
        // is 0: no matching rows gives 0_a.pdf, two give 2_a.pdf. In LIKE, the _ matches any one
        // character.
        resolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME),
                "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?",
                arrayOf("%_$fileName%"),
                null)?.use {
            newName = "${it.count}_$newName"
        }
        val values = ContentValues().apply {
            // 文件名
            put(MediaStore.Downloads.DISPLAY_NAME, newName)
        }
        // If the insert fails, the method returns with no row saved and no task made.
        val insertUri = resolver.insert(uri, values) ?: return
        // The stored display name is read back and used for the task and the row, so both agree
        // with what the provider kept.
        resolver.query(insertUri, arrayOf(MediaStore.Downloads.DISPLAY_NAME),
                null, null)?.use { cursor ->
            if (cursor.moveToNext()) {
                newName = cursor.getString(cursor.getColumnIndex(
                        MediaStore.Downloads.DISPLAY_NAME))
            }
            LogHelper.e(TAG, newName)
        }
        startDownload(url, insertUri, newName, mt)
    }

    /**
     * Saves the row with a length of 0 first, because the task is only created when the DAO
     * returns a positive id. Any other id is logged and nothing is queued.
     */
    private fun startDownload(url: String, uri: Uri, fileName: String, mimeType: String?) {
        GlobalScope.launch {
            val item = DownloadItem(0,
                    url,
                    fileName,
                    uri.toString(),
                    mimeType,
                    0,
                    System.currentTimeMillis())
            val id = dao.insert(item)
            item.id = id.toInt()
            if (id > 0) {
                val task = createTask(url, uri, fileName)
                enqueue(task)
                item.task = task
                // Index 0 puts the newest download at the top of the list.
                items.add(0, item)
                // Always registered, since a new row has no length yet.
                registerUnknownLength(task.id, item)
                LogHelper.e(TAG, "item.id = ${item.id} ---  task.id = ${task.id}")
            } else {
                LogHelper.e("download", "dao.insert failed")
            }
        }
    }

    /**
     * The User-Agent is the preference value, or the fallback below when that is null. Progress
     * callbacks come at most every 100 ms, and there is one connection per task. With pass true, a
     * task that has already finished ends without downloading again. Every caller here keeps the
     * default.
     */
    private fun createTask(url: String, uri: Uri, fileName: String, pass: Boolean = true): DownloadTask {
        val builder = DownloadTask.Builder(url, uri)
        builder.addHeader("User-Agent",
                SharedPreferenceBrowserStorage.getInstance().userAgent ?: STRING_MOBILE_USER_AGENT)
        return builder
                .setFilename(fileName)
                .setMinIntervalMillisCallbackProcess(100) // 监听频率
                .setPassIfAlreadyCompleted(pass) // 已完成则跳过
                .setConnectionCount(1) // 每次下载单线程
                .build()
    }

    /**
     * Every task started through here reports to the shared downloadListener.
     */
    fun enqueue(task: DownloadTask) {
        task.enqueue(downloadListener)
    }

    fun pause(task: DownloadTask) {
        LogHelper.e(TAG, "pause ${task.id}")
        // Cancelling acts as the pause: the breakpoint entry is kept, unlike in remove, which
        // deletes it.
        task.cancel()
    }

    fun pauseAll() {
        // Cancels every task in the dispatcher, including those started by downloadInternalFile.
        OkDownload.with()
                .downloadDispatcher()
                .cancelAll()
    }

    fun startAll() {
        // Items without a task get one first. Only tasks whose status is UNKNOWN or IDLE are
        // enqueued, so running, pending and completed tasks are left as they are.
        items.forEach { item ->
            if (item.task == null) {
                val url = item.url
                val uri = Uri.parse(item.uri)
                item.task = createTask(url, uri, item.fileName)
            }
            val status = StatusHelper.getStatus(item.task!!)
            if (status == StatusUtil.Status.UNKNOWN || status == StatusUtil.Status.IDLE) {
                enqueue(item.task!!)
            }
        }
    }

    /**
     * Cancels the task, drops its breakpoint, removes the item from the list and deletes its row
     * off the main thread. An item with no task is left in both the list and the database.
     */
    fun remove(item: DownloadItem) {
        val task = item.task
        if (task != null) {
            OkDownload.with()
                    .downloadDispatcher()
                    .cancel(task)
            OkDownload.with()
                    .breakpointStore()
                    .remove(task.id)
            items.remove(item)
            GlobalScope.launch {
                dao.delete(item)
            }
        }
    }

    fun removeAll() {
        pauseAll()
        items.clear()
        GlobalScope.launch {
            dao.deletes()
        }
    }

    /**
     * Only an item without a task is rebuilt. When reBuildTask returns null, nothing is queued.
     */
    fun createTaskAndStart(item: DownloadItem) {
        if (item.task == null) {
            item.task = reBuildTask(item) ?: return
            registerUnknownLength(item.task!!.id, item)
        }
        enqueue(item.task!!)
    }

    /**
     * 重新绑定
     */
    private fun reBuildTask(item: DownloadItem): DownloadTask? {
        // From Q on, deletes rows in the type's collection that have the same display name, then
        // inserts a fresh row. Before Q, it uses the public directory URI. The new URI replaces
        // item.uri and is saved in the database.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = ContextHolder.context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, item.fileName)
            }
            val uri = getContentUriForQ(item.mimeType)
            resolver.delete(uri,
                    "${MediaStore.Downloads.DISPLAY_NAME} = ?",
                    arrayOf(item.fileName))
            resolver.insert(uri, values)
        } else {
            val dir = getDirBeforeQ(item.mimeType)
            val destDir = Environment.getExternalStoragePublicDirectory(dir)
            Uri.fromFile(destDir)
        }
        uri?.let {
            item.uri = uri.toString()
            item.task = createTask(item.url, uri, item.fileName)
            GlobalScope.launch {
                dao.updateUri(item.uri, item.id)
            }
            return item.task
        }
        // Reached only when the insert returned no URI; the item keeps its old uri and task.
        return null
    }

    /**
     * Images go to Pictures, videos go to Movies, and anything that is neither goes to Downloads.
     */
    private fun getDirBeforeQ(mt: String?): String {
        return when {
            FileMimeTypeHelper.isImage(mt) -> Environment.DIRECTORY_PICTURES
            FileMimeTypeHelper.isVideo(mt) -> Environment.DIRECTORY_MOVIES
            else -> Environment.DIRECTORY_DOWNLOADS
        }
    }

    /**
     * The same split as getDirBeforeQ, mapped to MediaStore collections.
     */
    private fun getContentUriForQ(mt: String?): Uri {
        return when {
            FileMimeTypeHelper.isImage(mt) -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            FileMimeTypeHelper.isVideo(mt) -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }
    }

    fun register(listener: Listener1Callback) {
        callbacks += listener
    }

    fun unRegister(listener: Listener1Callback) {
        callbacks -= listener
    }

    @Synchronized
    suspend fun loadNextPage(): List<DownloadItem> {
        // Incremented before the query, so the first call reads page 2, starting at offset 10.
        page++
        val items = dao.load(size * (page - 1), size)
        items.forEach { item ->
            val task = try {
                val url = item.url
                val uri = Uri.parse(item.uri)
                createTask(url, uri, item.fileName)
            } catch (e: CursorIndexOutOfBoundsException) {
                LogHelper.e(TAG, e)
                // If rebuilding fails, the task is null: the item is still added and returned, but
                // without a task and not registered.
                reBuildTask(item)
            }
            item.task = task
            // As on the first page, a length of 0 is learned on connect.
            if (task != null && item.totalLength == 0L) {
                registerUnknownLength(task.id, item)
            }
        }
        // The caller gets the same page that was just appended to the shared list.
        this.items += items
        return items
    }

    /**
     * Downloads into the app's private internal directory and uses the same millis-prefix rule for
     * name clashes. These tasks skip downloadListener and are never added to items or the
     * database.
     */
    fun downloadInternalFile(url: String, fileName: String,
                             completed: (DownloadTask) -> Unit) {
        val dir = ContextHolder.context.getDir("internal", Context.MODE_PRIVATE)
        var newName = fileName
        if (File(dir, newName).exists()) {
            newName = "${System.currentTimeMillis()}_$newName"
        }
        val uri = Uri.fromFile(dir)

        // Enqueued, so the calling thread never waits on the network; completed runs on the main
        // thread, only on COMPLETED. Other end causes are dropped.
        createTask(url, uri, newName).enqueue2 { task, cause, realCause ->
            if (cause == EndCause.COMPLETED) {
                completed.invoke(task)
            }
        }
    }

    /**
     * Each override does its own work first and then forwards the event to every registered
     * callback.
     */
    private val downloadListener = object : DownloadListener1() {
        override fun taskStart(task: DownloadTask, model: Listener1Model) {
            LogHelper.e(TAG, "taskStart")
            for (callback in callbacks) {
                callback.taskStart(task, model)
            }
        }

        // On COMPLETED below Q, the file is scanned so media apps can see it; from Q on, it was
        // already written into a MediaStore row.
        override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, model: Listener1Model) {
            LogHelper.e(TAG, "taskEnd")
            if (cause == EndCause.COMPLETED) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    MediaScannerConnection.scanFile(ContextHolder.context,
                            arrayOf(task.file?.path),
                            null) { path, _ ->
                        LogHelper.i(TAG, "scanFile: $path")
                    }
                }

                GlobalScope.launch {
                    // Looks up the item by its task. If nothing matches, no dialog is shown. The
                    // callbacks below run without waiting for this coroutine.
                    val item = items.find { it.task == task } ?: return@launch
                    withContext(Dispatchers.Main) {
                        try {
                            // The dialog is skipped while DownloadActivity is in front. A null
                            // activity throws at the !! below, and the exception is logged and
                            // reported to Bugly.
                            val activity = ActivityProvider.getCurrentActivity()
                            if (activity !is DownloadActivity) {
                                OpenFileBottomSheetDialog.show(activity!!,
                                        task.file,
                                        Uri.parse(item.uri),
                                        item.fileName,
                                        item.mimeType,
                                        item.url)
                            }
                        } catch (e: Exception) {
                            LogHelper.e(TAG, e)
                            CrashReport.postCatchedException(e)
                        }
                    }
                }
            }
            for (callback in callbacks) {
                callback.taskEnd(task, cause, realCause, model)
            }
        }

        override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
            LogHelper.e(TAG, "progress")
            for (callback in callbacks) {
                callback.progress(task, currentOffset, totalLength)
            }
        }

        override fun connected(
                task: DownloadTask,
                blockCount: Int,
                currentOffset: Long,
                totalLength: Long
        ) {
            LogHelper.e(TAG, "connected, currentOffset=$currentOffset, totalLength=$totalLength")
            // Only a positive length is stored. Items not registered in unknownTotalLengthItems
            // keep their old value, but saveTotal still runs for every task.
            if (totalLength > 0) {
                synchronized(unknownTotalLengthItems) { unknownTotalLengthItems.get(task.id) }?.let { item ->
                    item.totalLength = totalLength
                    GlobalScope.launch {
                        AppDatabase.getInstance().downloadItemDao()
                                .updateTotalLength(totalLength, item.id)
                    }
                }
            }
            TagUtil.saveTotal(task, totalLength)
            for (callback in callbacks) {
                callback.connected(task, blockCount, currentOffset, totalLength)
            }
        }

        override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
            LogHelper.e(TAG, "retry")
            for (callback in callbacks) {
                callback.retry(task, cause)
            }
        }
    }

    companion object {
        private const val TAG = "DownloadManager"

        /**
         * Used only when the user-agent preference is null.
         */
        private const val STRING_MOBILE_USER_AGENT =
                "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_0 like Mac OS X; en-us) AppleWebKit/532.9 (KHTML, like Gecko) Version/4.0.5 Mobile/8A293 Safari/6531.22.7"

        /**
         * The first access builds the instance, which sets the OkDownload singleton and starts
         * loading the first page.
         */
        val instance: DownloadManager by lazy {
            DownloadManager()
        }
    }
}
