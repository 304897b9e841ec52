/*
 * Drives the browser core through TabsContainer. Each test opens tabs in a host activity and
 * attaches the tab's FckWebView to the content frame. It then calls the shadowed WebViewClient,
 * WebChromeClient, download listener or "fbrowser" JavaScript bridge the way a page would. Results
 * are read back from Robolectric shadows (last loaded URL, evaluated script, shown dialogs,
 * started activities), from SharedPreferenceBrowserStorage and from AppDatabase. Much of the work
 * is posted or runs off the main thread, so checks poll with waitFor, and shared singletons are
 * reset after each test.
 */
package com.misaren.fbrowser.web

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.SearchEngine
import com.misaren.fbrowser.data.model.WebUserAgent
import com.misaren.fbrowser.extra.SearchEngineManager
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.web.SearchSelectionDialogFragment
import com.misaren.fbrowser.ui.web.UserAgentSelectionDialogFragment
import com.misaren.fbrowser.ui.web.WebViewActivity
import com.misaren.fbrowser.utils.GooTk
import com.misaren.fbrowser.web.WebTestKit.host
import com.misaren.fbrowser.web.WebTestKit.onBridge
import com.misaren.fbrowser.web.WebTestKit.request
import com.misaren.fbrowser.web.WebTestKit.waitFor
import com.misaren.fbrowser.web.adblock.AdBlocker
import com.misaren.fbrowser.web.js.FBrowserJavascriptInterface
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** The browser core, driven as pages and the tab screen drive it. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters instead of stored fields, so each use fetches the instance current at that moment
     * rather than one captured when the test object was built.
     */
    private val storage get() = SharedPreferenceBrowserStorage.getInstance()
    private val tabs get() = TabsContainer.getInstance()

    @After
    fun tearDown() = resetSingletons()

    /**
     * Opens a tab in the given activity and returns its web view after adding it under the content
     * frame's first child. The !! throws if newTab left no current tab or that tab has no view,
     * and the cast needs the host layout's root to be a FrameLayout.
     */
    private fun pageIn(activity: androidx.appcompat.app.AppCompatActivity, url: String? = null): FckWebView {
        tabs.newTab(activity, url)
        return tabs.get()!!.webView!!.also { (activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout).addView(it) }
    }

    /**
     * Throws ClassCastException if the newest dialog is not an AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun tabsKeepIndexesAndObserverInStepAndComeBackFromTheSnapshot() {
        val seen = mutableListOf<String>()
        // Every observer callback is recorded as text, so the whole order of events can be
        // compared in one assertion.
        val observer = object : TabSwitcher.Observer {
            override fun switch(tab: Tab) { seen += "switch ${tab.tabCover.index}" }
            override fun addTab(tab: Tab) { seen += "add ${tab.tabCover.index}" }
            override fun removeTab(index: Int) { seen += "remove $index" }
            override fun inited() { seen += "inited" }
        }
        tabs.setObserver(observer)
        // With nothing saved, initTabs creates tab 0 and reports "add 0" and "switch 0" before
        // "inited".
        tabs.initTabs(host())
        tabs.newTab(host(), "https://a.example/")
        // A background tab is added as index 2 without a switch; the explicit switch(2) below
        // produces "switch 2".
        tabs.newTab(host(), "https://b.example/", background = true)
        tabs.switch(2)
        // Closing index 0 shifts later tabs down: the shown tab b moves from index 2 to 1, so
        // showIndex and its cover index both read 1, and only "remove 0" is reported.
        tabs.close(0)
        assertEquals(listOf("add 0", "switch 0", "inited", "add 1", "switch 1", "add 2", "switch 2", "remove 0"), seen)
        assertEquals(1, tabs.showIndex)
        assertEquals(1, tabs.get()!!.tabCover.index)

        // The screen is gone; the next start restores both pages, the shown one first.
        tabs.destroy()
        seen.clear()
        tabs.setObserver(observer)
        tabs.initTabs(host())
        // Two tabs remain, indexes 0 and 1; the restore switches to index 1 because that was
        // showIndex when the container was destroyed.
        assertEquals(listOf("add 0", "add 1", "switch 1", "inited"), seen)
        assertEquals("https://b.example/", shadowOf(tabs.get()!!.webView).lastLoadedUrl)
        tabs.switch(0)
        // Tab 0's address is checked only after switching to it.
        assertEquals("https://a.example/", shadowOf(tabs.get()!!.webView).lastLoadedUrl)
    }

    @Test
    fun visitedPageIsRecordedExceptInIncognitoAndGetsThePageScripts() {
        val activity = host()
        val page = pageIn(activity, "https://a.example/")
        // doUpdateVisitedHistory is the hook that records a visit; it is called directly because
        // no real navigation takes place.
        shadowOf(page).webViewClient.doUpdateVisitedHistory(page, "https://a.example/", false)
        tabs.newTab(activity, null, incognito = true)
        val secret = tabs.get()!!.webView!!
        // An incognito tab starts on the bundled incognito page rather than on a blank view.
        assertEquals("file:///android_asset/incognito.html", shadowOf(secret).lastLoadedUrl)
        secret.loadUrl("https://secret.example/")
        shadowOf(secret).webViewClient.doUpdateVisitedHistory(secret, "https://secret.example/", false)
        // A page's title is read a second after the visit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { history().isNotEmpty() }
        // waitFor returns on the first row; the extra sleep gives a late write from the incognito
        // tab time to land, so the single-URL assertion would catch it.
        Thread.sleep(100)
        assertEquals(listOf("https://a.example/"), history().map { it.url })
        // The normal page's last evaluated script must be the container's ad script.
        assertEquals(tabs.jsAd, shadowOf(page).lastEvaluatedJavascript)
    }

    private fun history() = runBlocking { AppDatabase.getInstance().historyDao().loadHistories(0, 10) }

    @Test
    fun adHostRequestGetsAnEmptyAnswerOnlyWhileAdBlockIsOn() {
        // The host list must be loaded before the first request, because ads.example has to be in
        // it for the blocking check.
        AdBlocker.INSTANCE.loadHosts()
        val page = pageIn(host())
        val client = shadowOf(page).webViewClient
        storage.adBlockEnabled = true
        // An empty answer is a response whose stream is already at its end, so read() gives -1; a
        // null answer lets the WebView fetch normally.
        assertEquals(-1, client.shouldInterceptRequest(page, request("https://ads.example/banner.js"))!!.data.read())
        assertNull(client.shouldInterceptRequest(page, request("https://news.example/story.js")))
        // The setting is read on each request, so turning it off affects the next request without
        // rebuilding the client.
        storage.adBlockEnabled = false
        assertNull(client.shouldInterceptRequest(page, request("https://ads.example/banner.js")))
    }

    @Test
    fun siteLocationAndMicrophoneAreAskedOnceAndTheAnswerIsKept() {
        // The app itself holds location and audio permission, so the only prompt is the site
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val page = pageIn(host())
        val chrome = shadowOf(page).webChromeClient
        val located = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> located += allow }
        // The first request shows one dialog; the negative button denies and stores the answer for
        // that host and permission.
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example/", callback)
        waitFor { ShadowDialog.getShownDialogs().size == 1 }
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { stored("https://maps.example/", Manifest.permission.ACCESS_FINE_LOCATION) }
        // The repeated request for the same origin is answered from the stored row without a
        // dialog, so the callback sees false twice.
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example/", callback)
        waitFor { located.size == 2 }
        assertEquals(listOf(false, false), located)

        val answers = mutableListOf<String>()
        // A minimal PermissionRequest that records whether it was granted, and with which
        // resources, or denied.
        fun ask(vararg resources: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://call.example/")
            override fun getResources() = arrayOf(*resources)
            override fun grant(granted: Array<out String>) { answers += "grant ${granted.toList()}" }
            override fun deny() { answers += "deny" }
        }
        // The app was granted audio but not camera. The confirmed request is therefore expected to
        // be granted audio capture alone.
        chrome.onPermissionRequest(ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        waitFor { ShadowDialog.getShownDialogs().size == 2 }
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { stored("https://call.example/", Manifest.permission.RECORD_AUDIO) }
        chrome.onPermissionRequest(ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        // Both later requests are answered from the stored row without a third dialog: audio-only
        // is granted and video-only is denied. Answers are compared sorted, so the order they
        // arrive in does not matter.
        chrome.onPermissionRequest(ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        waitFor { answers.size == 3 }
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertEquals(listOf("grant [${PermissionRequest.RESOURCE_AUDIO_CAPTURE}]", "deny", "grant [${PermissionRequest.RESOURCE_AUDIO_CAPTURE}]").sorted(), answers.sorted())
    }

    /**
     * Blocks the test thread on the DAO; true once a row exists for that host and app permission.
     */
    private fun stored(host: String, permission: String) =
        runBlocking { AppDatabase.getInstance().hostPermissionsDao().load(host, permission) } != null

    @Test
    fun appSchemeIsAskedOnceAndARememberedOpenIsKept() {
        val activity = host()
        val page = pageIn(activity, "https://shop.example/")
        // An app-scheme link whose schemacallback parameter points back at the site.
        val link = "shopapp://item/7?schemacallback=https%3A%2F%2Fshop.example"
        // Returning true means the WebView must not load the link itself.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, link))
        waitFor { ShadowDialog.getLatestDialog() != null }
        ShadowDialog.getLatestDialog().run {
            // Ticking remember before OK stores the choice per host and scheme, as the DAO check
            // below expects.
            findViewById<CheckBox>(R.id.cb_remember).isChecked = true
            findViewById<Button>(R.id.btn_ok).performClick()
        }
        // The started intent keeps the link but its schemacallback value is replaced with the
        // browser's own scheme.
        assertEquals("shopapp://item/7?schemacallback=fbrowser%3A%2F%2F", shadowOf(activity).nextStartedActivity.dataString)
        waitFor { runBlocking { AppDatabase.getInstance().hostOpenSchemePromptDao().load("shop.example", "shopapp") } != null }
        // The remembered choice opens the app straight away: an activity starts and the dialog
        // count stays 1.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, link)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // Ordinary https links on the same host are not overridden.
        assertTrue(!shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://shop.example/cart"))
    }

    @Test
    fun mailAndPhoneLinksGoToTheOpenAppPrompt() {
        val activity = host()
        val page = pageIn(activity, "https://shop.example/")
        // mailto and tel links go through the same open-app dialog, and OK starts an activity
        // whose data is the link unchanged.
        for (link in listOf("mailto:someone@example.org", "tel:+123")) {
            assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, link))
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_ok).performClick()
            assertEquals(link, shadowOf(activity).nextStartedActivity.dataString)
        }
    }

    @Test
    fun aLostRendererGetsANewViewThatReloadsOnlyAPage() {
        val activity = host()
        // A detail that reports no crash and priority 0 is enough for the client's handler.
        val gone = object : android.webkit.RenderProcessGoneDetail() {
            override fun didCrash() = false
            override fun rendererPriorityAtExit() = 0
        }
        // A null url means a blank tab. Both cases must report the loss as handled and put a new
        // view in the tab. The new view reloads only when there was a page, so a blank tab's
        // lastLoadedUrl stays null.
        for (url in listOf(null, "https://shop.example/")) {
            val old = pageIn(activity, url)
            assertTrue(shadowOf(old).webViewClient.onRenderProcessGone(old, gone))
            val fresh = tabs.get()!!.webView!!
            assertNotEquals(old, fresh)
            assertEquals(url, shadowOf(fresh).lastLoadedUrl)
        }
    }

    @Test
    fun followedLinkCarriesDoNotTrackWhileAppLinksStillGoToThePrompt() {
        storage.dntEnabled = true
        val page = pageIn(host(), "https://a.example/")
        val client = shadowOf(page).webViewClient
        // A main-frame link is overridden and loaded by the browser itself, adding the header
        // "DNT: 1" while dntEnabled is on.
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://b.example/next", mainFrame = true)))
        assertEquals("https://b.example/next", shadowOf(page).lastLoadedUrl)
        assertEquals("1", shadowOf(page).lastAdditionalHttpHeaders["DNT"])
        // A mailto link is still claimed, but it goes to the prompt and leaves the last loaded URL
        // unchanged.
        assertTrue(client.shouldOverrideUrlLoading(page, request("mailto:someone@example.org", mainFrame = true)))
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("https://b.example/next", shadowOf(page).lastLoadedUrl)
    }

    @Test
    @Config(qualifiers = "land")
    fun fullscreenVideoAsksForLandscapeAndLeavingItForPortrait() {
        val activity = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(app, WebViewActivity::class.java).putExtra("extra_url", "https://a.example/")).setup().get()
        // The activity's web view is the first child of layout_content.
        val chrome = shadowOf(activity.findViewById<FrameLayout>(R.id.layout_content).getChildAt(0) as FckWebView).webChromeClient
        chrome.onShowCustomView(FrameLayout(activity)) {}
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        chrome.onHideCustomView()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun pageDownloadReachesTheDownloadConfirmation() {
        val page = pageIn(host(), "https://files.example/")
        // The Content-Disposition header carries the file name, and the confirmation message must
        // show it.
        shadowOf(page).downloadListener.onDownloadStart("https://files.example/files/sample-10.bin", "UA",
            "attachment; filename=\"sample-10.bin\"", "application/octet-stream", 10)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.contains("sample-10.bin"))
    }

    @Test
    fun savedFormDataIsOfferedToItsHostOnly() {
        // Auto-save must be on, otherwise onSubmitData stores nothing.
        storage.autoSaveFormData = true
        val activity = host()
        val shop = pageIn(activity, "https://shop.example/login")
        val bridge = shadowOf(shop).getJavascriptInterface("fbrowser") as FBrowserJavascriptInterface
        onBridge { bridge.onSubmitData("shop.example", """{"user":"ann"}""") }
        waitFor { onBridge { AppDatabase.getInstance().hostFormData().load("shop.example") } != null }
        // The stored row must differ from the submitted JSON, while loadFormData for the same host
        // returns the original text.
        assertNotEquals("""{"user":"ann"}""", onBridge { AppDatabase.getInstance().hostFormData().load("shop.example")!!.data })
        assertEquals("""{"user":"ann"}""", onBridge { bridge.loadFormData("shop.example") })
        val other = pageIn(activity, "https://other.example/")
        val otherBridge = shadowOf(other).getJavascriptInterface("fbrowser") as FBrowserJavascriptInterface
        // A page on another host that asks for shop.example's data gets an empty string.
        assertEquals("", onBridge { otherBridge.loadFormData("shop.example") })
    }

    @Test
    fun userAgentAndSearchEngineDialogsChangeTheSetting() {
        val activity = host()
        val page = pageIn(activity)
        val desktop = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.49 Safari/532.5"
        UserAgentSelectionDialogFragment.show(listOf(WebUserAgent("Android", null), WebUserAgent("Desktop", desktop)), activity.supportFragmentManager)
        // Waits until the dialog's list has laid out the given row, then clicks it.
        fun pick(row: Int) {
            waitFor { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recycler_view)?.findViewHolderForAdapterPosition(row) != null }
            ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        }
        // Row 1 is the desktop entry; the page's settings and the stored userAgent must both
        // change to its string.
        pick(1)
        waitFor { page.settings.userAgentString == desktop }
        assertEquals(desktop, storage.userAgent)

        // Two engines are inserted so that row 1 exists; picking it stores position 1.
        runBlocking { SearchEngineManager.insertEngines(listOf(SearchEngine(1, "One", "one", "https://one.example/?q="), SearchEngine(2, "Two", "two", "https://two.example/?q="))) }
        SearchSelectionDialogFragment.show(activity.supportFragmentManager)
        pick(1)
        assertEquals(1, storage.searchEnginePosition)
    }

    @Test
    fun webViewActivityOpensTheGivenAddress() {
        val activity = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(app, WebViewActivity::class.java).putExtra("extra_url", "https://a.example/")).setup().get()
        val page = activity.findViewById<FrameLayout>(R.id.layout_content).getChildAt(0) as FckWebView
        assertEquals("https://a.example/", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun selectedTextIsTranslatedThroughTheTranslateService() {
        StubServer.start()
        storage.translateEnabled = true
        val page = pageIn(host(), "https://a.example/")
        val bridge = shadowOf(page).getJavascriptInterface("fbrowser") as FBrowserJavascriptInterface
        // The second argument is the key the request token is computed from; the stub server
        // answers with the translation, which is shown as a toast.
        onBridge { bridge.onSelectTextChange("hello", "448487.932609646") }
        waitFor { ShadowToast.getTextOfLatestToast() == "你好" }
        assertTrue(page.hasTextSelected)
        // The request's token takes every UTF-8 byte of the text: two-byte "é", four-byte emoji.
        assertEquals("742119.886016", GooTk.calculate(448487, 932609646, "café", false))
        assertEquals("602586.1041981", GooTk.calculate(448487, 932609646, "a😀b", false))
    }
}
