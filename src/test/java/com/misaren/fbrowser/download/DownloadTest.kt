/*
 * Exercises downloads under Robolectric against files served by StubServer. DownloadManager runs
 * OkDownload tasks that write into MediaStore, which FakeMediaStore serves here, or into the
 * public Download folder; it keeps items newest first and stores them through the download dao,
 * while DownloadActivity and DownloadViewModel show and page that list. One recorder appends the
 * engine's callbacks to events, and waitFor and until poll those events or the UI while idling the
 * main looper. manager is lazy, so each test chooses when it is built.
 */
package com.misaren.fbrowser.download

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.CookieManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.LoadMoreWrapper.LoadMoreAdapter
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.resetDownloads
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.download.DownloadActivity
import com.misaren.fbrowser.ui.download.DownloadViewModel
import com.misaren.fbrowser.utils.AndroidQStorageUtils
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.misaren.fbrowser.web.download.DownloadBroadcastReceiver
import java.net.URL
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import stubs.server.StubServer

/** The download jobs against files on the stand-in server, with the in-app engine (OkDownload) writing into MediaStore. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Set from StubServer.start in setUp; every file url is built on it.
     */
    private lateinit var base: String
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Only ever grows during a test, so helpers count matching entries before and after an action.
     */
    private val events = mutableListOf<String>()

    /** Records the engine's callbacks: "start", "connected@offset", "progress", "end:CAUSE". */
    private val recorder = object : DownloadListener1() {
        override fun taskStart(task: DownloadTask, model: Listener1Assist.Listener1Model) { events += "start" }
        override fun retry(task: DownloadTask, cause: ResumeFailedCause) {}
        // currentOffset is what pauseThenStartResumes reads back to see where the resumed run
        // began.
        override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) { events += "connected@$currentOffset" }
        override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) { events += "progress" }
        override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, model: Listener1Assist.Listener1Model) { events += "end:$cause" }
    }

    /**
     * Built on first use for this test's Application, with the recorder listening. The database is opened first, so
     * that the manager's first page has been read before a test adds to the list.
     */
    private val manager by lazy { dbRows(); DownloadManager.instance.apply { register(recorder) } }

    @Before
    fun setUp() {
        base = StubServer.start()
        resetSingletons()
        // Registers FakeMediaStore under MediaStore's authority, so the app's content resolver
        // calls for the media collections reach it.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // Reports 1 shl 20, that is 1,048,576, blocks as total, free and available for the root
        // path, so free-space checks find room.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
    }

    @After
    fun tearDown() {
        // Undoes the system-downloader test's switch so later tests use the in-app engine.
        SharedPreferenceBrowserStorage.getInstance().downloadUseSystem = false
        resetSingletons()
    }

    /**
     * Returns the first non-null value of what, idling the main looper before every try so posted
     * callbacks and LiveData updates run; after 30 s it fails with the events so far in the
     * message.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out; events $events" }
            // The engine works on its own threads, so the loop sleeps 10 ms between tries.
            Thread.sleep(10)
        }
    }

    /**
     * Turns a condition into true or null so it can reuse waitFor; until { true } just idles the
     * looper once.
     */
    private fun until(condition: () -> Boolean) = waitFor { if (condition()) true else null }

    private fun host() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Clicks the positive button of the newest AlertDialog and runs what that click posts,
     * returning the dialog so its text can still be checked.
     */
    private fun confirm(): AlertDialog = (ShadowDialog.getLatestDialog() as AlertDialog).also {
        it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts [file] with the in-app engine, saved as [name], and waits for its end. */
    private fun download(file: String, name: String = file, end: String = "end:COMPLETED"): DownloadItem {
        // Counting before the start lets the same end cause, such as a second COMPLETED, be waited
        // for again.
        val count = events.count { it == end }
        manager.start("$base/files/$file", name, null)
        until { events.count { it == end } > count }
        // New items are put at the front, so first() is the one just started.
        return manager.items.first()
    }

    /**
     * One idle pass delivers the list's first load.
     */
    private fun listActivity() = Robolectric.buildActivity(DownloadActivity::class.java).setup().get().also { until { true } }

    private fun listed(activity: DownloadActivity) =
        (activity.findViewById<RecyclerView>(R.id.recycler_view).adapter as LoadMoreAdapter).originalAdapter.itemCount

    /**
     * Reads up to 100 rows from offset 0; this also opens the database.
     */
    private fun dbRows() = runBlocking { AppDatabase.getInstance().downloadItemDao().load(0, 100) }

    /** Stores [count] rows f0.bin.. and has a DownloadManager built now read the first page of 10, newest first. */
    private fun firstPageOfStored(count: Int) {
        val dao = AppDatabase.getInstance().downloadItemDao()
        dbRows()
        // Rows f0.bin to f(count-1).bin, inserted in that order, so the last one is the newest.
        runBlocking { repeat(count) { dao.insert(DownloadItem(0, "$base/files/sample-$it.bin", "f$it.bin", "content://media/external/downloads/9$it", null, 0, 0)) } }
        // Drops the current manager, so the lazy one built next starts from these rows.
        resetDownloads()
        // With 12 or 25 stored rows, the first page holds 10.
        until { manager.items.size == 10 }
    }

    /**
     * Depth-first search, this view included, returning the first view of the given type or null.
     */
    private fun <T> View.first(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).first(type) } }

    private fun row(activity: DownloadActivity): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Polls because the RecyclerView binds its rows only after a layout pass.
        return waitFor { list.findViewHolderForAdapterPosition(0)?.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the saved file through the content resolver, so MediaStore items go through
     * FakeMediaStore.openFile.
     */
    private fun bytes(item: DownloadItem) = app.contentResolver.openInputStream(Uri.parse(item.uri))!!.use { it.readBytes() }

    @Test
    fun confirmedDownloadIsSavedAndListedAsCompleted() {
        val url = "$base/files/sample-300000.bin"
        // Builds the manager and registers the recorder before DownloadHelper starts anything.
        manager
        DownloadHelper.download(host(), url, null, null, null)
        val dialog = confirm()
        // No name was passed, so the confirmation names the file taken from the url.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("sample-300000.bin"))
        until { events.contains("end:COMPLETED") }
        val item = manager.items.single()
        // Into the Downloads collection, named by MediaStore's numbering, with the server's bytes.
        assertEquals("0_sample-300000.bin", item.fileName)
        assertTrue(item.uri.startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()))
        assertArrayEquals(URL(url).readBytes(), bytes(item))
        assertEquals(listOf(item.fileName), dbRows().map { it.fileName })
        val list = listActivity()
        val row = row(list)
        assertEquals(item.fileName, row.text(R.id.tv_name))
        assertEquals("COMPLETED", row.text(R.id.tv_status))
        assertEquals(app.getString(R.string.download_action_open), row.text(R.id.btn_action))
        row.findViewById<View>(R.id.btn_action).performClick()
        // The open button starts an activity for the item's content uri.
        assertEquals(Uri.parse(item.uri), shadowOf(list).nextStartedActivity.data)
    }

    @Test
    fun aDownloadedPlaylistOpensWithAPlayerPicker() {
        // The query makes the url end in .m3u8 while the server still serves sample-10.bin.
        val url = "$base/files/sample-10.bin?list.m3u8"
        manager.start(url, "list.m3u8", null)
        until { events.contains("end:COMPLETED") }
        val list = listActivity()
        row(list).findViewById<View>(R.id.btn_action).performClick()
        val chooser = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a view intent for the original url, not for the saved file.
        assertEquals(Uri.parse(url), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)
    }

    @Test
    fun aDownloadedImageSheetOrSlidesOpenWithTheirStandardTypes() {
        val types = listOf("a.png", "b.xls", "c.ppt").map { name ->
            AndroidQStorageUtils.openFile(app, java.io.File(app.getDir("internal", 0), name).apply { writeText("x") })
            shadowOf(app).nextStartedActivity.type
        }
        assertEquals(listOf("image/png", "application/vnd.ms-excel", "application/vnd.ms-powerpoint"), types)
    }

    @Test
    fun belowAndroid10TheFileGoesIntoThePublicDownloadFolder() {
        val sdk = android.os.Build.VERSION.SDK_INT
        // SDK_INT is 28 for this test only, so the pre-Android 10 path runs; finally restores it
        // even when an assertion fails.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 28)
        try {
            val item = download("sample-2000.bin")
            val file = java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sample-2000.bin")
            // On that path the task writes straight to a file named as given, under the public
            // Download folder.
            assertEquals(file, item.task!!.file)
            assertArrayEquals(URL("$base/files/sample-2000.bin").readBytes(), file.readBytes())
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun pauseThenStartResumes() {
        val url = "$base/files/sample-20000000.bin"
        manager.start(url, "big.bin", null)
        // Waits for a progress event so some bytes are on disk before the pause.
        val task = waitFor { if (events.contains("progress")) manager.items.first().task else null }
        manager.pause(task)
        // A paused task ends with CANCELED.
        until { events.contains("end:CANCELED") }
        // The paused row offers to download again, and its button resumes from where it stopped.
        val row = row(listActivity())
        assertEquals(app.getString(R.string.state_idle), row.text(R.id.tv_status))
        row.findViewById<View>(R.id.btn_action).performClick()
        until { events.contains("end:COMPLETED") }
        // The last connected offset is where the resumed run began: 0 would mean it started over,
        // and 20,000,000 that it fetched nothing.
        val resumedAt = events.last { it.startsWith("connected@") }.substringAfter("@").toLong()
        assertTrue("resumed at $resumedAt", resumedAt in 1 until 20_000_000)
        assertArrayEquals(URL(url).readBytes(), bytes(manager.items.first()))
    }

    @Test
    fun longPressDeleteRemovesTheRow() {
        download("sample-1000.bin")
        val activity = listActivity()
        row(activity).performLongClick()
        // The popup menu's list, in the window the popup added: its only item is "delete".
        val windows = WindowManagerGlobal.getInstance().let { g -> g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<*> }
        (windows.last() as View).first(ListView::class.java)!!.performItemClick(null, 0, 0)
        // The row leaves the adapter at once, while the database row goes later and is polled
        // below.
        assertEquals(0, listed(activity))
        assertTrue(manager.items.isEmpty())
        until { dbRows().isEmpty() }
    }

    @Test
    fun clearAllAsksThenEmptiesTheList() {
        download("sample-1000.bin")
        download("sample-1001.bin")
        val activity = listActivity()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_delete_all))
        // Choosing the menu entry only asks: both rows stay until the dialog is confirmed.
        assertEquals(2, listed(activity))
        assertEquals(app.getString(R.string.msg_clear_download_list), confirm().findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(0, listed(activity))
        assertTrue(manager.items.isEmpty())
        until { dbRows().isEmpty() }
    }

    @Test
    fun downloadsOneAfterAnotherKeepTheirOwnIdsAndRows() {
        val items = listOf(1000, 2000, 3000).map { download("sample-$it.bin") }
        // Three downloads, three distinct task ids.
        assertEquals(3, items.map { it.task!!.id }.toSet().size)
        // The list, opened and then reopened.
        repeat(2) {
            // The second pass builds a new activity, so its rows come from a fresh load.
            val list = listActivity().findViewById<RecyclerView>(R.id.recycler_view)
            // Newest first: each row shows its own file, completed, at its own size.
            val rows = (0..2).map { i -> waitFor { list.findViewHolderForAdapterPosition(i)?.itemView } }
            assertEquals(items.map { it.fileName }.reversed(), rows.map { it.text(R.id.tv_name) })
            assertEquals(List(3) { "COMPLETED" }, rows.map { it.text(R.id.tv_status) })
            assertEquals(listOf("3.0 kB", "2.0 kB", "1.0 kB"), rows.map { it.text(R.id.tv_size) })
        }
    }

    @Test
    fun aDownloadStartedWhileTheListIsWalkedJoinsIt() {
        download("sample-1000.bin")
        // The list is walked (as the list screen's loader does) while another download starts and is added.
        val walked = manager.items.map { download("sample-2000.bin"); it.fileName }
        assertEquals(1, walked.size)
        // The walk saw only the item present when it began, and the new download went to the
        // front.
        assertEquals(listOf("0_sample-2000.bin") + walked, manager.items.map { it.fileName })
    }

    @Test
    fun systemDownloadManagerGetsCookieAndDestination() {
        SharedPreferenceBrowserStorage.getInstance().downloadUseSystem = true
        val pm = app.packageManager
        // Installs the system downloads package so it counts as present and enabled.
        shadowOf(pm).installPackage(PackageInfo().apply {
            packageName = "com.android.providers.downloads"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.providers.downloads" }
        })
        val url = "http://files.example/files/app.apk"
        CookieManager.getInstance().setCookie(url, "sid=42")
        val activity = host()
        DownloadHelper.download(activity, url, "app.apk", null, null)
        confirm()
        val dm = shadowOf(app.getSystemService(android.app.DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        // The shadow assigns 0 or 1 to the single request; whichever holds it is used.
        val id = (0L..1L).first { dm.getRequest(it) != null }
        val request = shadowOf(dm.getRequest(id))
        // The cookie set for the url is copied into the request's Cookie header.
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=42") })
        assertTrue(request.destination.path!!.endsWith("/Download/app.apk"))
        // Its completion broadcast opens the sheet for the file.
        DownloadBroadcastReceiver().onReceive(activity, Intent().putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id))
        assertEquals("app.apk", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_open_file_name)!!.text.toString())
        // A data: url, which the system downloader does not take, goes to the in-app downloader.
        manager
        DownloadHelper.download(activity, "data:text/plain,hi", "hi.txt", null, null)
        confirm()
        // The in-app engine takes the data: url and ends it with ERROR.
        until { events.contains("end:ERROR") }
        assertEquals(listOf("data:text/plain,hi"), manager.items.map { it.url })
        assertEquals(1, dm.requestCount)
        // Turned off: the user is asked to turn it on, and nothing is queued.
        pm.setApplicationEnabledSetting("com.android.providers.downloads", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0)
        DownloadHelper.download(activity, url, "app.apk", null, null)
        // The first confirm accepts the download; the second accepts the prompt to turn the system
        // downloader on.
        confirm()
        confirm()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.android.providers.downloads", settings.dataString)
        // Still one request: nothing was queued while it was turned off.
        assertEquals(1, dm.requestCount)
    }

    @Test
    fun completedDownloadOpensTheOpenFileSheetUnlessTheListIsInFront() {
        val activity = host()
        val item = download("sample-3000.bin", "app.apk")
        // Polls, because the sheet shows only after the task has ended.
        val sheet = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals(item.fileName, sheet.findViewById<TextView>(R.id.tv_open_file_name)!!.text.toString())
        sheet.findViewById<View>(R.id.btn_open_file)!!.performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(Uri.parse(item.uri), open.data)
        // The type follows the saved name app.apk, not the bytes of sample-3000.bin.
        assertEquals("application/vnd.android.package-archive", open.type)
        sheet.dismiss()
        listActivity()
        download("sample-1000.bin")
        until { true }
        // With the list in front, the next completion opens no dialog, so the latest one is still
        // the dismissed sheet.
        assertTrue(ShadowDialog.getLatestDialog() === sheet)
    }

    @Test
    fun unreachableFileEndsAsAnErrorRowThatRetryRestarts() {
        listActivity()
        // The server has no missing.bin, so the task ends with ERROR.
        download("missing.bin", end = "end:ERROR")
        val row = row(listActivity())
        assertEquals(EndCause.ERROR.name, row.text(R.id.tv_status))
        assertEquals(app.getString(R.string.download_action_retry), row.text(R.id.btn_action))
        row.findViewById<View>(R.id.btn_action).performClick()
        until { events.count { it == "end:ERROR" } == 2 }
        // Retry runs the task again: a second start and a second ERROR.
        assertEquals(2, events.count { it == "start" })
    }

    @Test
    fun internalFileDownloadsInTheBackground() {
        var done: DownloadTask? = null
        manager.downloadInternalFile("$base/files/adhosts.txt", "hosts.text") { done = it }
        // The callback has not run when the call returns; the file arrives in the background.
        assertEquals(null, done)
        val task = waitFor { done }
        // Saved under the app's internal dir with the given name, outside MediaStore.
        assertEquals(java.io.File(app.getDir("internal", 0), "hosts.text"), task.file)
        assertArrayEquals(URL("$base/files/adhosts.txt").readBytes(), task.file!!.readBytes())
    }

    @Test
    fun theListLoadsMorePages() {
        firstPageOfStored(12)
        val activity = listActivity()
        assertEquals("f11.bin", row(activity).text(R.id.tv_name))
        // The footer asks for the next page once it is shown.
        until { activity.findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(10); listed(activity) == 12 }
        // All 12 items, f11.bin first.
        assertEquals((0..11).map { "f$it.bin" }.reversed(), manager.items.map { it.fileName })
    }

    @Test
    fun aSecondNextPageWhileOneLoadsIsIgnored() {
        firstPageOfStored(25)
        // A new view model over the manager that already holds the first 10 items.
        val model = DownloadViewModel()
        // The IO threads are all busy, so neither call's load has begun when the second call comes.
        val busy = CountDownLatch(1)
        // 64 coroutines blocked on the latch fill Dispatchers.IO's default limit of 64 threads, so
        // both page loads wait in its queue.
        repeat(64) { GlobalScope.launch(Dispatchers.IO) { busy.await() } }
        model.nextPage()
        model.nextPage()
        busy.countDown()
        val added = waitFor { model.notifyAdd.value }
        // Leaves time for a second page to be added, had the second call not been ignored.
        Thread.sleep(300)
        // The added page is the next 10 of 25, f14.bin down to f5.bin.
        assertEquals((5..14).map { "f$it.bin" }.reversed(), added.map { it.fileName })
        // 20 items in all: the first page plus exactly one more.
        assertEquals((5..24).map { "f$it.bin" }.reversed(), manager.items.map { it.fileName })
    }
}
