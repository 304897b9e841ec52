/*
 * Tests the settings screens under Robolectric. Each test opens a screen and changes a control the
 * way a user would. It then checks the value in SharedPreferenceBrowserStorage or the Room tables
 * and, where it applies, a web view from TabsContainer that reads those settings. newTab opens a
 * tab in a bare AppCompatActivity. press marks a switch as pressed before clicking, because the
 * screens store only pressed changes. pickRow taps a row in the list dialog on screen.
 * resetSingletons runs after each test so stored choices do not carry over.
 */
package com.misaren.fbrowser.ui.setting

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import com.liulishuo.okdownload.OkDownload
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.BrowsingHistory
import com.misaren.fbrowser.data.model.HostFormData
import com.misaren.fbrowser.data.model.HostOpenSchemePrompt
import com.misaren.fbrowser.data.model.HostPermissions
import com.misaren.fbrowser.data.model.SearchEngine
import com.misaren.fbrowser.data.model.SearchHistory
import com.misaren.fbrowser.extra.SearchEngineManager
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.bookmark.fillAndOk
import com.misaren.fbrowser.ui.bookmark.row
import com.misaren.fbrowser.ui.bookmark.rows
import com.misaren.fbrowser.ui.bookmark.text
import com.misaren.fbrowser.ui.bookmark.waitUntil
import com.misaren.fbrowser.ui.setting.clean.CleanCacheActivity
import com.misaren.fbrowser.ui.setting.hostsetting.HostOpenSchemeFragment
import com.misaren.fbrowser.ui.setting.hostsetting.HostPermissionsFragment
import com.misaren.fbrowser.ui.setting.hostsetting.SettingHostActivity
import com.misaren.fbrowser.ui.web.WebViewActivity
import com.misaren.fbrowser.view.WebBottomSheetFragment
import com.misaren.fbrowser.web.FckWebView
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.misaren.fbrowser.web.TabsContainer
import com.misaren.fbrowser.web.WebTestKit.onBridge
import com.misaren.fbrowser.web.WebTestKit.request
import com.misaren.fbrowser.web.adblock.AdBlocker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The settings screens: each choice is stored where the browser reads it, and a tab follows it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each read takes the current singleton rather than one held from before a reset.
     */
    private val storage get() = SharedPreferenceBrowserStorage.getInstance()
    private val db get() = AppDatabase.getInstance()
    /**
     * The user-agent string expected in storage and in new tabs after the fourth user-agent row is
     * picked.
     */
    private val desktop = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.49 Safari/532.5"

    @After
    fun tearDown() = resetSingletons()

    /**
     * setup() takes the activity through create, start and resume, so its views are bound and its
     * listeners set.
     */
    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /** A new tab's web view, opened in a plain host screen. */
    private fun newTab(url: String? = null): FckWebView {
        // Takes TabsContainer's current tab after newTab, which the test expects to be the tab
        // just opened.
        TabsContainer.getInstance().newTab(open(AppCompatActivity::class.java), url)
        return TabsContainer.getInstance().get()!!.webView!!
    }

    /** Flips a switch as a finger does (the screens store only pressed changes). */
    private fun Activity.press(vararg ids: Int) = ids.forEach { press(findViewById<CompoundButton>(it)) }

    /**
     * Without isPressed the screen treats the change as programmatic and stores nothing. The idle
     * runs whatever the click posted to the main looper.
     */
    private fun press(button: CompoundButton) {
        button.isPressed = true
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps [row] of the list dialog shown now. */
    private fun pickRow(row: Int) {
        // row() scrolls to the row and waits for its view holder, so rows outside the initial view
        // can be tapped too.
        waitUntil("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view).row(row).performClick()
    }

    @Test
    fun rowsOpenTheirScreens() {
        // nextStartedActivity takes the started intent off the queue, so each check sees only the
        // activity its own click started.
        fun Activity.opens(vararg rows: Pair<Int, Class<*>>) = rows.forEach { (id, type) ->
            findViewById<View>(id).performClick()
            assertEquals(type.name, shadowOf(this).nextStartedActivity.component!!.className)
        }
        open(SettingsActivity::class.java).opens(R.id.settings_general to SettingGeneralActivity::class.java,
            R.id.settings_privacy to SettingPrivacyActivity::class.java, R.id.settings_ad_filter to SettingAdBlockActivity::class.java,
            R.id.settings_website to SettingHostActivity::class.java, R.id.settings_feedback to WebViewActivity::class.java,
            R.id.settings_about to AboutActivity::class.java)
        open(SettingGeneralActivity::class.java).opens(R.id.settings_font_size to SettingFontSizeActivity::class.java,
            R.id.settings_clean_cache to CleanCacheActivity::class.java)
    }

    @Test
    fun generalSwitchesAndTabRecoveryAreStoredAndTabsFollowThem() {
        // Opened before any change, to show that an open tab follows the new settings.
        val open = newTab()
        // Night mode is stored on, so a light background later proves the theme followed the
        // system rather than this flag.
        storage.nightMode = true
        val screen = open(SettingGeneralActivity::class.java)
        // Each press flips one switch once. The expected list gives each resulting value in the
        // same order as the ids.
        screen.press(R.id.switch_disable_js, R.id.switch_disable_cookies, R.id.switch_translate_enabled, R.id.switch_enable_js_alert_confirm,
            R.id.switch_not_show_hot_words, R.id.switch_disable_search_guess, R.id.switch_enable_sniff_video, R.id.switch_enable_sniff_audio,
            R.id.switch_theme_follow_system)
        with(storage) {
            assertEquals(listOf(false, false, true, true, true, true, false, false, true), listOf(javaScriptEnabled, acceptCookie, translateEnabled,
                enabledJsAlertConfirm, notShowHotWords, disableSearchGuess, enabledSniffVideo, enabledSniffAudio, themeFollowSystem))
        }
        // The open tab follows at once, a new one from the start.
        assertFalse(CookieManager.getInstance().acceptCookie())
        assertFalse(open.settings.javaScriptEnabled)
        assertFalse(newTab().settings.javaScriptEnabled)
        // The theme follows the (light) system, not the stored night mode.
        val background = TypedValue().also { open(SettingsActivity::class.java).theme.resolveAttribute(R.attr.fb_background, it, true) }
        assertEquals(ContextCompat.getColor(app, R.color.light_background), background.data)

        screen.findViewById<View>(R.id.settings_tabs_recover).performClick()
        // Choosing "ask" sets askBeforeRecoverTabs, and the row label becomes "Ask".
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_recover_ask).performClick()
        assertTrue(storage.askBeforeRecoverTabs)
        assertEquals("Ask", screen.findViewById<TextView>(R.id.tv_tabs_recover).text)
        screen.findViewById<View>(R.id.settings_tabs_recover).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_recover_close).performClick()
        // Choosing "close" leaves both recovery flags off.
        assertFalse(storage.askBeforeRecoverTabs || storage.autoRecoverTabs)
    }

    @Test
    fun privacyAndAdBlockSwitchesReachANewTab() {
        // Four switches, one press each; the expected values below follow the same order.
        open(SettingPrivacyActivity::class.java).press(R.id.switch_disable_third_cookie, R.id.switch_dnt, R.id.switch_geolocation, R.id.switch_auto_save_form_data)
        assertEquals(listOf(false, true, false, true),
            with(storage) { listOf(acceptThirdPartyCookies, dntEnabled, geolocationEnabled, autoSaveFormData) })
        // One press turns ad blocking off.
        open(SettingAdBlockActivity::class.java).press(R.id.switch_ad_block)
        assertFalse(storage.adBlockEnabled)

        // Opened with a URL so the load's extra headers are recorded by the shadow.
        val page = newTab("https://a.example/")
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(page))
        // Do-not-track is sent as the header DNT with the value "1".
        assertEquals("1", shadowOf(page).lastAdditionalHttpHeaders["DNT"])
        // The block list is loaded first. A null from shouldInterceptRequest then shows the
        // request is let through because blocking is off, not because no list exists.
        AdBlocker.INSTANCE.loadHosts()
        assertNull(shadowOf(page).webViewClient.shouldInterceptRequest(page, request("https://ads.example/banner.js")))
    }

    @Test
    fun fontSizeUserAgentAndSearchEngineChoicesPersistAndApply() {
        val font = open(SettingFontSizeActivity::class.java)
        val slider = font.findViewById<Slider>(R.id.slider)
        // A single touch-down at the right edge of the slider. The test expects this alone to move
        // the slider, storing a font scale of 1.5 and a slider value of 4 when the screen is
        // reopened.
        val x = slider.width - 1f
        slider.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, slider.height / 2f, 0))
        assertEquals(1.5f, storage.fontScale)
        // textSize is in pixels, and dividing by scaledDensity gives sp: 14 × 1.5 = 21sp is
        // expected.
        assertEquals(14 * 1.5f, font.findViewById<TextView>(R.id.tv_demo).textSize / app.resources.displayMetrics.scaledDensity, 0.01f)
        assertEquals(4f, open(SettingFontSizeActivity::class.java).findViewById<Slider>(R.id.slider).value)

        // Two engines are inserted so the search dialog has known rows: row 1 is "Two".
        runBlocking { SearchEngineManager.insertEngines(listOf(SearchEngine(1, "One", "one", "https://one.example/?q="), SearchEngine(2, "Two", "two", "https://two.example/?q="))) }
        val general = open(SettingGeneralActivity::class.java)
        general.findViewById<View>(R.id.settings_ua).performClick()
        pickRow(3)
        // The choice is complete once the dialog fragment tagged "user_agent" is gone.
        waitUntil("dialog closed") { general.supportFragmentManager.findFragmentByTag("user_agent") == null }
        assertEquals(desktop, storage.userAgent)
        // The row's second child is the label showing the current choice.
        assertEquals("Desktop", (general.findViewById<FrameLayout>(R.id.settings_ua).getChildAt(1) as TextView).text)
        general.findViewById<View>(R.id.settings_search).performClick()
        pickRow(1)
        waitUntil("dialog closed") { (general.findViewById<FrameLayout>(R.id.settings_search).getChildAt(1) as TextView).text == "Two" }
        // The stored position is the zero-based row index picked.
        assertEquals(1, storage.searchEnginePosition)

        val page = newTab()
        assertEquals(desktop, page.settings.userAgentString)
        // A font scale of 1.5 appears in a new tab as a textZoom of 150.
        assertEquals(150, page.settings.textZoom)
    }

    @Test
    fun downloadSettingsStoreTheDownloaderAndTheParallelCount() {
        val general = open(SettingGeneralActivity::class.java)
        // Opens the download options; the idle lets them appear before the switch is pressed.
        general.findViewById<View>(R.id.settings_download).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        general.press(R.id.switch_down_type)
        assertTrue(storage.downloadUseSystem)
        general.findViewById<View>(R.id.settings_max_running_count).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).fillAndOk(R.id.text_field_count to "3")
        assertEquals(3, storage.downloadMaxParallelRunningCount)
        assertEquals("3", general.findViewById<TextView>(R.id.tv_max_running_count).text)
        val dispatcher = OkDownload.with().downloadDispatcher()
        // The private maxParallelRunningCount is read by reflection from OkDownload's dispatcher,
        // to check the new count was applied to the downloader itself.
        assertEquals(3, dispatcher.javaClass.getDeclaredField("maxParallelRunningCount").apply { isAccessible = true }.getInt(dispatcher))
    }

    @Test
    fun clearingHistoryAndSearchRecordsLeavesUnselectedKinds() {
        // Three kinds of records are seeded. Only history and search history get selected below,
        // so the form data must survive.
        runBlocking {
            db.historyDao().insertHistory(arrayOf(BrowsingHistory(title = "A", url = "https://a.example/")))
            db.searchHistoryDao().insertHistory(SearchHistory(text = "weather"))
            db.hostFormData().insert(HostFormData(0, "shop.example", "{}"))
        }
        // A 3000-byte file in the image cache folder gives the cache row a known size.
        // Formatter.formatFileSize builds the same label the screen is expected to show.
        File(app.cacheDir, "image_manager_disk_cache").apply { mkdirs() }.resolve("0").writeBytes(ByteArray(3000))
        val screen = open(CleanCacheActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // The wait checks only the start of the label, because the size is computed after the
        // screen opens.
        waitUntil("image cache size") { list.row(5).text(R.id.checkbox).startsWith("Image cache(3") }
        assertEquals("Image cache(${Formatter.formatFileSize(app, 3000)})", list.row(5).text(R.id.checkbox))

        // Rows 0 and 3 are selected; the checks below expect them to cover browsing history and
        // search history.
        press(list.row(0).findViewById(R.id.checkbox))
        press(list.row(3).findViewById(R.id.checkbox))
        screen.findViewById<View>(R.id.btn_action).performClick()
        waitUntil("cleared") { ShadowToast.getTextOfLatestToast() == "Cleared" }
        runBlocking {
            assertTrue(db.historyDao().loadHistories(0, 10).isEmpty())
            assertTrue(db.searchHistoryDao().loadTextHistory(10).isEmpty())
        }
        // The unselected form data keeps its stored value.
        assertEquals("{}", onBridge { db.hostFormData().load("shop.example") }!!.data)
    }

    @Test
    fun sitePermissionsToggleCloseOnBackAndReset() {
        runBlocking {
            // Two hosts with one permission each; the location permission starts not granted.
            db.hostPermissionsDao().insert(HostPermissions(0, "https://maps.example/", null, Manifest.permission.ACCESS_FINE_LOCATION, false),
                HostPermissions(0, "https://call.example/", null, Manifest.permission.RECORD_AUDIO, true))
        }
        val screen = open(SettingHostActivity::class.java)
        screen.findViewById<View>(R.id.settings_website_permission).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val hosts = screen.supportFragmentManager.fragments.filterIsInstance<HostPermissionsFragment>().single()
        val hostList = hosts.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("hosts", { hostList.rows }) { hostList.rows.size == 2 }
        // Host rows are plain URL strings, so indexOf finds the row for the maps host.
        hostList.row(hostList.rows.indexOf("https://maps.example/")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The permission details open as a child fragment of the hosts fragment.
        val detail = hosts.childFragmentManager.fragments.single().requireView()
        val permissions = detail.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("permissions") { permissions.rows.size == 1 }
        assertEquals("获取位置", permissions.row(0).text(R.id.tv_permission))
        press(permissions.row(0).findViewById(R.id.switch_grant))
        // Pressing the switch grants the permission in the table.
        waitUntil("granted") { runBlocking { db.hostPermissionsDao().load("https://maps.example/", Manifest.permission.ACCESS_FINE_LOCATION)!!.grant } }

        // Back closes the details only.
        screen.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(hosts.childFragmentManager.fragments.isEmpty())
        assertTrue(hosts.isAdded)

        // Reset goes through the toolbar menu and then the confirm dialog's positive button. It
        // removes every host from the table and the list.
        hosts.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_reset, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("reset") { runBlocking { db.hostPermissionsDao().loadHosts(0, 20).isEmpty() } }
        assertTrue(hostList.rows.isEmpty())
    }

    @Test
    fun openAppPromptTogglesAndDeletes() {
        runBlocking {
            // Two prompts, both stored with prompting off.
            db.hostOpenSchemePromptDao().insert(HostOpenSchemePrompt(host = "shop.example", title = null, scheme = "shopapp", prompt = false))
            db.hostOpenSchemePromptDao().insert(HostOpenSchemePrompt(host = "news.example", title = null, scheme = "newsapp", prompt = false))
        }
        val screen = open(SettingHostActivity::class.java)
        screen.findViewById<View>(R.id.settings_website_open).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = screen.supportFragmentManager.fragments.filterIsInstance<HostOpenSchemeFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("prompts") { list.rows.size == 2 }
        assertEquals("scheme: shopapp", list.row(0).text(R.id.tv_scheme))
        // Pressing the switch turns prompting on for that host and scheme.
        press(list.row(0).findViewById(R.id.switch_prompt))
        waitUntil("prompt on") { runBlocking { db.hostOpenSchemePromptDao().load("shop.example", "shopapp")!!.prompt } }

        list.row(1).performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the delete item, as tapping it would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_delete))
        waitUntil("deleted") { runBlocking { db.hostOpenSchemePromptDao().load("news.example", "newsapp") == null } }
        // Only the deleted prompt leaves the list.
        assertEquals(1, list.rows.size)
    }

    @Test
    fun pagedHostListsMissNoRowAfterADeleteOrARecreation() {
        // 25 prompts and 45 hosts, more than one page; the first-page waits show a page of 20.
        runBlocking {
            (1..25).forEach { db.hostOpenSchemePromptDao().insert(HostOpenSchemePrompt(host = "s$it.example", title = null, scheme = "app$it", prompt = false)) }
            db.hostPermissionsDao().insert(*Array(45) { HostPermissions(0, "https://h$it.example/", null, Manifest.permission.CAMERA, false) })
        }
        // A prompt deleted from the first page moves the next page up one row.
        val screen = Robolectric.buildActivity(SettingHostActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.settings_website_open).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val prompts = screen.get().supportFragmentManager.fragments.filterIsInstance<HostOpenSchemeFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("first page") { prompts.rows.size == 20 }
        prompts.row(0).performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_delete))
        // 24 prompts remain in the table after the delete.
        waitUntil("deleted") { runBlocking { db.hostOpenSchemePromptDao().load(0, 30).size == 24 } }
        // row(rows.size) scrolls to the footer past the last item, which loads the next page. The
        // wait ends when the footer reads libs_no_more.
        waitUntil("next page", { prompts.rows.size }) { (prompts.row(prompts.rows.size) as? TextView)?.text == app.getString(R.string.libs_no_more) }
        // Sorted lists of equal length match only if no row is skipped or shown twice after the
        // delete.
        assertEquals(runBlocking { db.hostOpenSchemePromptDao().load(0, 30) }.map { it.host }.sorted(), prompts.rows.map { (it as HostOpenSchemePrompt).host }.sorted())

        // Hosts: two pages shown, then the screen is recreated (rotated) and pages again from the first.
        screen.get().onBackPressed()
        screen.get().findViewById<View>(R.id.settings_website_permission).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A function so each call finds the current fragment, since recreate() replaces it.
        fun hosts() = screen.get().supportFragmentManager.fragments.filterIsInstance<HostPermissionsFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("first page") { hosts().rows.size == 20 }
        // Scrolling to position 20, the footer, loads the second page.
        hosts().row(20)
        waitUntil("second page") { hosts().rows.size == 40 }
        // After recreation the list pages again from the first page.
        screen.recreate()
        waitUntil("every host", { hosts().rows.size }) { (hosts().row(hosts().rows.size) as? TextView)?.text == app.getString(R.string.libs_no_more) }
        // All 45 hosts, each once, are expected after paging through the recreated list.
        assertEquals((0 until 45).map { "https://h$it.example/" }.sorted(), hosts().rows.map { it as String }.sorted())
    }

    @Test
    fun aboutShowsTheVersionAndOpensThePolicyInASheet() {
        val about = open(AboutActivity::class.java)
        assertEquals("version: 1.2.7", about.findViewById<TextView>(R.id.tv_version).text)
        about.findViewById<View>(R.id.tv_privacy).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The policy opens in a WebBottomSheetFragment tagged "webBottomSheet".
        val sheet = about.supportFragmentManager.findFragmentByTag("webBottomSheet") as WebBottomSheetFragment
        assertEquals("Privacy policy", sheet.requireView().text(R.id.tv_title))
        // The sheet's web view is checked for the last URL it loaded.
        assertEquals("https://legal.example/law/privacy2/?p=FBrowser",
            shadowOf(sheet.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
