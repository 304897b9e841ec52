/*
 * Tests ScanResultActivity, which shows a text handed in by intent and offers copy, search and
 * open. A plain shared text under the "share" resource key hides the open button. A scan result
 * under MainActivity.RESULT shows it. Search and open both start MainActivity with the URL in
 * "extra_open_url". resetSingletons runs after each test.
 */
package com.misaren.fbrowser.ui.qr

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.huawei.hms.ml.scan.HmsScan
import com.misaren.fbrowser.R
import com.misaren.fbrowser.extra.SearchEngineManager
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A shared text or a scanned code, as MainActivity hands them over. */
@RunWith(RobolectricTestRunner::class)
class ScanResultActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetSingletons()

    /**
     * setup() drives the activity through create, start and resume, so the intent has been read
     * before the views are checked.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(ScanResultActivity::class.java, intent).setup().get()

    @Test
    fun sharedTextIsCopiedOrSearchedWithTheCurrentEngine() {
        // The extra key is the value of the share string resource, not a fixed literal.
        val activity = open(Intent().putExtra(app.getString(R.string.share), "stand-in server"))
        assertEquals("stand-in server", activity.findViewById<TextView>(R.id.tv_result).text.toString())
        // A shared text has no open button; only a scan result gets one.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_open).visibility)
        activity.findViewById<View>(R.id.btn_copy).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the shown text on the system clipboard as its first item.
        assertEquals("stand-in server", clipboard.primaryClip!!.getItemAt(0).text.toString())
        activity.findViewById<View>(R.id.btn_search).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The search URL is the current engine's prefix followed by the query, with its space
        // written as '+'.
        assertEquals(SearchEngineManager.currentEngine().url + "stand-in+server", started.getStringExtra("extra_open_url"))
    }

    @Test
    fun scannedAddressOpensInTheBrowser() {
        // HmsScan.of wraps a raw value as a scan result; this one is an address without a scheme.
        val activity = open(Intent().putExtra(MainActivity.RESULT, HmsScan.of("www.example.org/news")))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_open).visibility)
        activity.findViewById<View>(R.id.btn_open).performClick()
        // The address is passed to the browser unchanged.
        assertEquals("www.example.org/news", shadowOf(activity).nextStartedActivity.getStringExtra("extra_open_url"))
    }
}
