/*
 * Drives MainActivity under Robolectric as a user would. launch follows SplashActivity, and on a
 * first start the agreement sheet and GuideActivity, to the intent that starts the browser, then
 * builds MainActivity from it or from a given intent. The helpers click views, type into
 * InputFragment and tap RecyclerView rows, each idling the main looper with its clock moved on so
 * posted and delayed work runs. Tabs, loaded urls and preferences come from app singletons, which
 * tearDown resets after every test.
 */
package com.misaren.fbrowser.ui

import android.Manifest
import android.app.SearchManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.huawei.hms.hmsscankit.ScanActivity
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.SearchHistory
import com.misaren.fbrowser.extra.SearchEngineManager
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.guide.GuideActivity
import com.misaren.fbrowser.ui.input.InputFragment
import com.misaren.fbrowser.ui.qr.ScanResultActivity
import com.misaren.fbrowser.view.AgreeBottomSheetDialog
import com.misaren.fbrowser.view.funwall.FunWallRecyclerView
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.misaren.fbrowser.web.TabsContainer
import com.misaren.fbrowser.web.download.DownloadBroadcastReceiver
import com.misaren.fbrowser.web.WebTestKit
import com.misaren.fbrowser.web.js.FBrowserJavascriptInterface
import com.umeng.analytics.MobclickAgent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import java.time.Duration

/** The browser screen, started as the launcher starts the app (splash first). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Set by launch; main and the helpers read through it.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    private val tabs get() = TabsContainer.getInstance()
    /**
     * The url last loaded into the shown tab's WebView, read from its shadow; it needs a current
     * tab.
     */
    private val loaded get() = shadowOf(tabs.get()!!.webView).lastLoadedUrl

    @Before
    fun setUp() {
        StubServer.start()
    }

    @After
    fun tearDown() = resetSingletons()

    /**
     * With 0 it runs only what is due now; a larger value moves the clock on, so delayed posts run
     * too.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Launches the splash and follows it to the browser (a first start when [agree]: the agreement, then the guide);
     * [intent], when given, stands for the intent the browser gets, as a link from another app.
     */
    private fun launch(agree: Boolean = false, intent: Intent? = null): MainActivity {
        // Marking the agreement accepted skips its sheet on an ordinary start.
        if (!agree) SharedPreferenceBrowserStorage.getInstance().agreeUserAgreement = true
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        if (agree) {
            // Runs pending work so the agreement sheet exists before it is looked up.
            idle()
            (splash.get().supportFragmentManager.findFragmentByTag("agree") as AgreeBottomSheetDialog)
                .requireView().findViewById<View>(R.id.btn_agree).performClick()
        }
        // On a first start this is the guide, otherwise the browser.
        var next = shadowOf(splash.get()).nextStartedActivity
        splash.destroy()
        if (agree) {
            // The guide is due on a first start: paged through to its end.
            val guide = Robolectric.buildActivity(GuideActivity::class.java, next).setup()
            // Three taps on next reach the end of the guide, which then starts the browser.
            repeat(3) { guide.get().findViewById<View>(R.id.tv_next).performClick() }
            next = shadowOf(guide.get()).nextStartedActivity
            guide.destroy()
        }
        // Either path must end at MainActivity.
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // A given intent replaces the splash's one, as when another app opens the browser.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent ?: next).setup()
        // 500 ms of looper time lets the home screen finish setting up.
        idle(500)
        return main
    }

    private fun click(id: Int) {
        main.findViewById<View>(id).performClick()
        idle(200)
    }

    private fun RecyclerView.clickRow(position: Int, id: Int? = null) {
        // Throws unless the row at that position is bound.
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == null) row else row.findViewById(id)).performClick()
        idle(200)
    }

    private fun input() = InputFragment.get(main.supportFragmentManager) as InputFragment

    private fun type(text: String) {
        input().requireView().findViewById<EditText>(R.id.et_input).setText(text)
        // Tapping go submits the text.
        input().requireView().findViewById<View>(R.id.tv_search_go).performClick()
        idle(200)
    }

    @Test
    fun agreeingOnTheFirstStartReachesTheHomeFeed() {
        launch(agree = true)
        val wall = main.findViewById<FunWallRecyclerView>(R.id.recycler_view)
        // The search bar, the quick links, then the server's cards.
        idleUntil { wall.funWallAdapter.itemCount > 2 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.layout_web_container).visibility)
        assertEquals("1", main.findViewById<TextView>(R.id.tv_home_tab_count).text.toString())
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.any { it.broadcastReceiver is DownloadBroadcastReceiver })
    }

    @Test
    fun typedWordsAreSearchedWithTheCurrentEngineAndAddressesOpened() {
        launch()
        click(R.id.iv_home_menu_search)
        val go = input().requireView().findViewById<View>(R.id.tv_search_go)
        // An empty input hides go.
        assertEquals(View.GONE, go.visibility)
        type("fbrowser news")
        // The words are appended to the engine's url, with the space as +.
        assertEquals(SearchEngineManager.currentEngine().url + "fbrowser+news", loaded)
        assertTrue(main.isBrowsing())
        assertFalse(input().isVisible)
        // From the page the address bar opens the input again, filled with the page's address.
        click(R.id.tv_web_title)
        assertEquals(loaded, input().requireView().findViewById<EditText>(R.id.et_input).text.toString())
        type("www.example.org/news")
        assertEquals("http://www.example.org/news", loaded)
        // Back on the home screen the input opens empty, with cancel in place of go.
        main.showHome()
        click(R.id.iv_home_menu_search)
        assertEquals(View.GONE, go.visibility)
        assertEquals(View.VISIBLE, input().requireView().findViewById<View>(R.id.tv_cancel).visibility)
        // It offers the searches made as chips, and completions of what is typed.
        val guess = input().requireView().findViewById<RecyclerView>(R.id.recycler_view_guess).adapter as RecyclerAdapter
        // History chips come as one list item holding SearchHistory entries; waits until the
        // search made above is among them.
        idleUntil { guess.items.any { it is List<*> && it.any { h -> (h as SearchHistory).text == "fbrowser news" } } }
        input().requireView().findViewById<EditText>(R.id.et_input).setText("天气")
        // Completions arrive asynchronously, so the list is polled until the expected entry
        // appears.
        idleUntil { "天气预报" in guess.items }
    }

    @Test
    fun tabListOpensSwitchesAndClosesTabs() {
        launch()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view_tabs)
        click(R.id.iv_home_tabs)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layout_tab_list).visibility)
        click(R.id.iv_add)
        assertEquals(2, tabs.size())
        // The new tab becomes the shown one, at index 1.
        assertEquals(1, tabs.showIndex)
        assertEquals("2", main.findViewById<TextView>(R.id.tv_web_tab_count).text.toString())
        click(R.id.iv_home_tabs)
        // Tapping row 0 switches back to the first tab.
        list.clickRow(0)
        assertEquals(0, tabs.showIndex)
        // The shown tab's WebView is the first child of the web container.
        assertEquals(tabs.get()!!.webView, main.findViewById<android.view.ViewGroup>(R.id.layout_web_container).getChildAt(0))
        list.clickRow(0, R.id.iv_close_tab)
        // Closing from the list leaves one tab, one row and a count of 1.
        assertEquals(1, tabs.size())
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("1", main.findViewById<TextView>(R.id.tv_home_tab_count).text.toString())
    }

    @Test
    fun menuToggleIsSavedAndTheStarBookmarksThePage() {
        launch()
        click(R.id.iv_home_more_menu)
        val sheet = main.findViewById<View>(R.id.menu_sheet_layout)
        // The toolbox, then "block images" in it.
        sheet.findViewById<RecyclerView>(R.id.recycler_view).clickRow(7)
        // These positions follow the order of the menu entries; reordering the menus changes them.
        sheet.findViewById<RecyclerView>(R.id.recycler_view_tools).clickRow(3)
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("browser", 0)
            .getBoolean("pref_block_network_image", false))
        // The toggle also collapses the sheet.
        assertFalse(main.menuSheetLayout.isExpanded())
        // Night mode goes through the browser screen, which recolours itself.
        click(R.id.iv_home_more_menu)
        sheet.findViewById<RecyclerView>(R.id.recycler_view).clickRow(6)
        assertTrue(SharedPreferenceBrowserStorage.getInstance().nightMode)

        main.enterUrlOrWord("https://www.example.org/")
        click(R.id.iv_web_more_menu)
        // Row 4 of the page menu bookmarks the current page and shows the toast at once.
        sheet.findViewById<RecyclerView>(R.id.recycler_view).clickRow(4)
        assertEquals(main.getString(R.string.bookmark_added), ShadowToast.getTextOfLatestToast())
        // urlExist returns 1 once the bookmark row is saved; polled because the insert runs off
        // the main thread.
        idleUntil { kotlinx.coroutines.runBlocking { com.misaren.fbrowser.data.db.AppDatabase.getInstance().bookmarkDao().urlExist("https://www.example.org/") } == 1 }

        // The settings button, not the share button, is reported as "menu_setting".
        val report = MobclickAgent.Report("onEvent", "menu_setting")
        // Cleared so only reports from the two clicks below count.
        MobclickAgent.reports.clear()
        sheet.findViewById<View>(R.id.iv_menu_share).performClick()
        assertFalse(report in MobclickAgent.reports)
        sheet.findViewById<View>(R.id.iv_menu_setting).performClick()
        assertTrue(report in MobclickAgent.reports)
    }

    @Test
    fun intentsFromOtherAppsOpenTheirTabs() {
        // Launching with a view intent loads its url in the first tab.
        launch(intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/a")))
        assertEquals("https://www.example.org/a", loaded)
        // ACTION_OPEN_PRIVATE_TAB adds a second tab, an incognito one.
        controller.newIntent(Intent(MainActivity.ACTION_OPEN_PRIVATE_TAB))
        idle(200)
        assertEquals(2, tabs.size())
        assertTrue(tabs.get()!!.tabCover.incognito)
        // A link to the app's own scheme opens the address it carries.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fbrowser:open?web=https://www.example.org/b")))
        idle(200)
        assertEquals("https://www.example.org/b", loaded)
        // A web search from another app, through the router's fallback ("open_url").
        controller.newIntent(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "fbrowser"))
        idle(200)
        assertEquals(SearchEngineManager.currentEngine().url + "fbrowser", loaded)
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared"))
        // Shared text starts another activity, carried in an extra keyed by the share string
        // resource.
        assertEquals("shared", shadowOf(main).nextStartedActivity.getStringExtra(main.getString(R.string.share)))
    }

    @Test
    fun scannedAddressOpensATabAndScannedTextItsOwnScreen() {
        launch()
        val wall = main.findViewById<FunWallRecyclerView>(R.id.recycler_view)
        fun scan(text: String): Intent? {
            // Row 0 of the wall is the search bar, which holds the scan button.
            wall.clickRow(0, R.id.view_home_input_scan)
            // Camera granted; storage, which Android 10 and later no longer grant, refused.
            val request = shadowOf(main).lastRequestedPermission
            // Grants the camera and denies every other requested permission.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                request.requestedPermissions.map { if (it == Manifest.permission.CAMERA) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
            idle()
            val forScan = shadowOf(main).nextStartedActivityForResult
            // Drains started activities so that the read after the scan returns only what the scan
            // caused.
            while (shadowOf(main).nextStartedActivity != null) Unit // the permission screen and the scanner
            assertEquals(ScanActivity::class.java.name, forScan.intent.component!!.className)
            // The scanner gets the text as EXTRA_TEXT; its result code and intent are handed back
            // to the main activity.
            val scanner = Robolectric.buildActivity(ScanActivity::class.java, forScan.intent.putExtra(ScanActivity.EXTRA_TEXT, text)).setup().get()
            shadowOf(main).receiveResult(forScan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
            idle(200)
            return shadowOf(main).nextStartedActivity
        }
        // An address starts no activity; it loads in a tab.
        assertEquals(null, scan("https://www.example.org/qr"))
        assertEquals("https://www.example.org/qr", loaded)
        assertEquals(ScanResultActivity::class.java.name, scan("just text")!!.component!!.className)
    }

    @Test
    fun theReadModeGuideShowsWholeAboveItsIconAndGotItClosesIt() {
        launch()
        main.enterUrlOrWord("https://novel.example/dune/1")
        idle(200)
        // The page's JavaScript bridge, registered under the name fbrowser.
        val bridge = shadowOf(tabs.get()!!.webView).getJavascriptInterface("fbrowser") as FBrowserJavascriptInterface
        WebTestKit.onBridge { bridge.setReadModeStatus(true) }
        idle(200)
        val root = main.window.decorView
        // Top edge of a view in window coordinates.
        fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
        val bubble = root.findViewById<View>(R.id.bubbleLayout)
        // The icon sits in the bottom bar: the bubble goes above it, inside the screen.
        assertTrue(top(bubble) >= 0 && top(bubble) + bubble.height <= top(main.findViewById(R.id.iv_read_mode)))
        root.findViewById<View>(R.id.tv_confirm).performClick()
        // Got it removes the bubble from the view tree.
        assertNull(root.findViewById(R.id.bubbleLayout))
    }

    @Test
    fun inputCancelledJustBeforeTheAppIsLeftClosesWithoutACrash() {
        launch()
        click(R.id.iv_home_menu_search)
        // The input closes 100 ms after cancel: by then the app is in the background ...
        input().requireView().findViewById<View>(R.id.tv_cancel).performClick()
        // Pause and stop come before the 100 ms delay; the idle then runs the delayed close with
        // the app in the background.
        controller.pause().stop()
        idle(200)
        assertFalse(input().isVisible)
        controller.restart().resume()
        click(R.id.iv_home_menu_search)
        assertTrue(input().isVisible)
        // ... or the screen is gone.
        input().requireView().findViewById<View>(R.id.tv_cancel).performClick()
        controller.pause().stop().destroy()
        // The test passes if running the delayed close after destroy throws nothing.
        idle(200)
    }

    @Test
    fun backClosesTheOverlaysInOrderThenASecondBackExits() {
        launch()
        click(R.id.iv_home_menu_search)
        // Back closes the input first.
        main.onBackPressed()
        idle()
        assertFalse(input().isVisible)
        click(R.id.iv_home_tabs)
        main.onBackPressed()
        idle(200)
        // Then the tab list.
        assertEquals(View.GONE, main.findViewById<View>(R.id.layout_tab_list).visibility)
        click(R.id.iv_home_more_menu)
        assertTrue(main.menuSheetLayout.isExpanded())
        main.onBackPressed()
        // The menu sheet collapses without an idle.
        assertFalse(main.menuSheetLayout.isExpanded())
        main.enterUrlOrWord("https://www.example.org/")
        idle(200)
        main.onBackPressed()
        // Back from a page returns to the home screen.
        assertFalse(main.isBrowsing())
        main.onBackPressed()
        assertEquals(main.getString(R.string.two_click_exit), ShadowToast.getTextOfLatestToast())
        // The first back on home only shows the two_click_exit toast.
        assertFalse(main.isFinishing)
        main.onBackPressed()
        // A second back finishes the activity.
        assertTrue(main.isFinishing)
    }
}
