/*
 * Drives the settings screen's update check under Robolectric against StubServer, with tearDown
 * calling resetSingletons after each test. The first test follows the full path: the silent check
 * on opening labels the update row, a click shows the dialog, and its action downloads the APK,
 * checks its MD5 and starts the installer. The second feeds UpdateTest's stored UpdateRecord into
 * UpdateUtil.checkUpdate to show when the silent check stays quiet. The third clicks the row while
 * offline, then with an unreachable server, and expects a toast and a usable row both times.
 */
package com.misaren.fbrowser.ui.setting

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.UpdateRecord
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.bookmark.waitUntil
import com.misaren.fbrowser.utils.UpdateUtil
import com.misaren.fbrowser.utils.Utils
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** The update check against the stand-in server's update endpoint (version 1.2.8, code 18). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored field, so each use fetches the instance current at that
     * moment, including after resetSingletons.
     */
    private val storage get() = SharedPreferenceBrowserStorage.getInstance()

    @After
    fun tearDown() = resetSingletons()

    /**
     * False both when no dialog was ever created and when the latest one has been dismissed.
     */
    private fun dialogShown() = ShadowDialog.getLatestDialog()?.isShowing == true

    @Test
    fun newerVersionIsOfferedAndItsApkDownloadedCheckedAndInstalled() {
        StubServer.start()
        // Free space for the download engine to find.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        // A file under the update's name whose MD5 is wrong: it is not installed, but fetched again.
        val apk = File(app.getDir("internal", Context.MODE_PRIVATE), "fbrowser-1.2.8.apk").apply { writeText("stale") }
        // setup() takes the activity through create, start and resume, which starts the silent
        // check; the info text turning visible is the sign it has answered.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val info = screen.findViewById<TextView>(R.id.tv_updateInfo)
        waitUntil("silent check") { info.visibility == View.VISIBLE }
        assertEquals("New version V:1.2.8", info.text)
        // The silent check only labels the row; the dialog waits for a click.
        assertFalse(dialogShown())

        screen.findViewById<View>(R.id.settings_update).performClick()
        waitUntil("update dialog") { dialogShown() }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_action).performClick()
        // Polled because the download and the hash check finish asynchronously before the install
        // intent is started.
        waitUntil("install") { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.misaren.fbrowser.file.provider/internal/fbrowser-1.2.8.apk", install.dataString)
        // Asks the server as version 17 / 1.2.7 for the newest release's hash; the file on disk
        // must now match it, so the stale copy was replaced.
        val hash = runBlocking { Retrofiter.api.checkUpdate(17, "1.2.7", 13, "android") }.data!!.hash
        assertEquals(hash, Utils.getChecksum(apk, "MD5"))
    }

    @Test
    fun silentCheckStaysQuietWhenSeenOrShownThisWeek() {
        StubServer.start()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Stores the record as JSON, runs the check with a callback that only notes it was called
        // and returns false, waits for that callback and then reports whether a dialog is showing.
        fun offered(record: UpdateRecord): Boolean {
            storage.updateRecord = Retrofiter.gson.toJson(record)
            var answered = false
            UpdateUtil.checkUpdate(activity) { answered = true; false }
            waitUntil("check") { answered }
            return dialogShown()
        }
        // Eight days back, so the check time lies outside the past week.
        val lastWeek = format.format(Date(System.currentTimeMillis() - 8 * 24 * 3600_000L))
        // Order matters: only the last case shows a dialog, and dialogShown looks at the latest
        // dialog, so the quiet cases must come first; here code 18, the server's own version,
        // keeps the check quiet despite the old date.
        assertFalse(offered(UpdateRecord(18, lastWeek)))
        assertFalse(offered(UpdateRecord(17)))
        assertTrue(offered(UpdateRecord(17, lastWeek)))
        // Closing the offer marks the version seen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iv_close).performClick()
        // Runs the close handler's pending main-thread work so the record is written before it is
        // read back.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(18, Retrofiter.gson.fromJson(storage.updateRecord, UpdateRecord::class.java).version_code)
    }

    @Test
    fun manualCheckWithoutNetworkOrServerLeavesTheRowUsable() {
        // The active network is saved first so it can be restored later in the test.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val row = screen.findViewById<View>(R.id.settings_update)
        fun check() {
            ShadowToast.reset()
            row.performClick()
            // The row is disabled while a check runs and re-enabled once it answers, so its
            // enabled state marks the end of each attempt.
            waitUntil("answer") { row.isEnabled }
            assertEquals(View.GONE, screen.findViewById<View>(R.id.pb_update).visibility)
            assertEquals("Network error, please try again", ShadowToast.getTextOfLatestToast())
        }
        check()
        // Online, but the server does not answer.
        connectivity.setActiveNetworkInfo(network)
        // Saved so the finally block restores it, leaving later tests on their usual server
        // address.
        val server = System.getProperty("fbrowser.server")
        System.setProperty("fbrowser.server", "http://127.0.0.1:1")
        try {
            check()
        } finally {
            if (server == null) System.clearProperty("fbrowser.server") else System.setProperty("fbrowser.server", server)
        }
        // Drains remaining main-thread work before tearDown resets the singletons.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
