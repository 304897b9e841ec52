/*
 * Tests the website-picking screen under Robolectric. Each test seeds the Room database directly
 * and opens WebsiteActivity through Host, so the real start intent carries addMode and the first
 * tab. It then drives the ViewPager2 tabs and checks both the shown rows and the stored tables.
 * setUp starts the stub server and signs the user out before any screen loads. resetSingletons in
 * tearDown keeps singleton state from reaching the next test. Checks run inside waitUntil because
 * Room and the server answer off the main thread.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.textfield.TextInputLayout
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BrowsingHistory
import com.misaren.fbrowser.data.model.WebsiteGroup
import com.misaren.fbrowser.data.model.WebsiteSearchItem
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** The history and websites tabs, and the home-quick links set from every tab. */
@RunWith(RobolectricTestRunner::class)
class HistoryWebsitesAndHomeQuickTest {
    /**
     * A getter, so each read asks AppDatabase.getInstance() again and sees whatever instance the
     * singleton holds at that moment.
     */
    private val db get() = AppDatabase.getInstance()
    /**
     * Lazy, so the host activity is built only when a test first opens a screen, after setUp has
     * run.
     */
    private val host by lazy { Host() }
    /**
     * Set only by open(); tab() reads it, so every test must call open() first.
     */
    private lateinit var screen: WebsiteActivity

    @Before
    fun setUp() {
        // Started before any screen is opened, since the website groups and search results come
        // from this server.
        StubServer.start()
        UserSignInHandler.getInstance().signOut()
    }

    @After
    fun tearDown() = resetSingletons()

    /**
     * WebsiteActivity.start builds the intent from the host activity, and launch fails unless it
     * names WebsiteActivity. As a result, addMode and tab reach the screen exactly as the app
     * would pass them.
     */
    private fun open(addMode: Boolean, tab: Int) {
        screen = host.launch(WebsiteActivity::class.java) { WebsiteActivity.start(it, addMode, tab) }
    }

    /** The list of the tab at [tab], shown; it loads when first shown. */
    private fun tab(tab: Int): RecyclerView {
        // Setting currentItem makes ViewPager2 create the page if it is not there yet. The
        // always-true wait just idles the main looper once, so the fragment is attached and has a
        // view before the lookup below.
        screen.findViewById<ViewPager2>(R.id.view_pager).currentItem = tab
        waitUntil("tab $tab") { true }
        // ViewPager2 tags each page's fragment with its position.
        return screen.supportFragmentManager.findFragmentByTag("f$tab")!!.requireView().findViewById(R.id.recycler_view)
    }

    /**
     * Rows may be history entries, bookmarks or website groups, and groups give their name. A row
     * of any other type throws ClassCastException and fails the test.
     */
    private fun titles(list: RecyclerView) = list.rows.map { (it as? BrowsingHistory)?.title ?: (it as? Bookmark)?.title ?: (it as WebsiteGroup).name }

    @Test
    fun historyListsVisitsDeletesOneAndClearsAll() {
        // Three visits are seeded, and the list is expected to show them in insertion order.
        runBlocking { db.historyDao().insertHistory(listOf("One", "Two", "Three").map { BrowsingHistory(title = it, url = "https://$it.example") }.toTypedArray()) }
        open(addMode = false, tab = 1)
        val list = tab(1)
        // The titles are passed as the state to report, so a timeout shows what the list actually
        // held.
        waitUntil("visits", { titles(list) }) { titles(list) == listOf("One", "Two", "Three") }

        // Row 1 is "Two". The wait polls the table, because the delete finishes asynchronously,
        // and only then compares the list.
        longPressAndPick(list.row(1), "Delete")
        waitUntil("one deleted") { runBlocking { db.historyDao().loadHistories(0, 20) }.map { it.title } == listOf("One", "Three") }
        assertEquals(listOf("One", "Three"), titles(list))

        // Clearing all history takes effect only after the confirm button of the dialog that
        // follows.
        shadowOf(screen).clickMenuItem(R.id.menu_delete)
        waitUntil("confirmation") { latestDialog?.isShowing == true }
        latestDialog.findViewById<View>(R.id.btn_confirm).performClick()
        // Both the adapter and the table must be empty, so a list that merely looks cleared does
        // not pass.
        waitUntil("cleared") { list.rows.isEmpty() && runBlocking { db.historyDao().loadHistories(0, 20) }.isEmpty() }
    }

    @Test
    fun homeQuickFlagFollowsInEveryTab() {
        // The same URL is saved as both a bookmark and a visit, so the home-quick flag, checked by
        // URL, should show the same state in every tab.
        val wiki = "https://m.wikipedia.org"
        runBlocking {
            db.bookmarkDao().insertBookmark(Bookmark(folder_name = "Root", title = "Wiki", url = wiki))
            db.historyDao().insertHistory(arrayOf(BrowsingHistory(title = "Wiki", url = wiki)))
        }
        // Opening at tab 2 and then showing tabs 1 and 0 makes each page load its list once before
        // the checks.
        open(addMode = true, tab = 2)
        val history = tab(2)
        val bookmarks = tab(1)
        val websites = tab(0)
        waitUntil("lists", { listOf(titles(history), titles(bookmarks), titles(websites)) }) {
            // The websites tab holds three groups from the stub server; the history and bookmark
            // tabs hold only the seeded entry.
            titles(history) == listOf("Wiki") && titles(bookmarks) == listOf("Wiki") && titles(websites).size == 3
        }
        // A function rather than a value: the nested grid's first cell is looked up again on every
        // call, since rows can be rebound after a change.
        fun cell() = websites.row(0).findViewById<RecyclerView>(R.id.trv_item).row(0)
        fun icon(row: View) = row.findViewById<ImageView>(R.id.iv_add).shownRes()
        // ic_web_add means the URL is not yet a home-quick link; ic_web_added means it is.
        assertEquals(R.drawable.ic_web_add, icon(cell()))

        // Tapping the whole cell adds the link. exist() reports 1 once the row is stored.
        cell().performClick()
        waitUntil("added") { runBlocking { db.homeQuickDao().exist(wiki) } == 1 && icon(cell()) == R.drawable.ic_web_added }
        assertEquals(screen.getString(R.string.success_to_add_home_quick), ShadowToast.getTextOfLatestToast())
        // Switching tabs shows the other pages again, and their icons should pick up the new flag.
        tab(1)
        waitUntil("bookmark flagged") { icon(bookmarks.row(0)) == R.drawable.ic_web_added }
        tab(2)
        waitUntil("history flagged") { icon(history.row(0)) == R.drawable.ic_web_added }

        // In the history tab the icon itself is tapped, and it removes the link; exist() then
        // reports 0 and every tab goes back to ic_web_add.
        history.row(0).findViewById<View>(R.id.iv_add).performClick()
        waitUntil("removed") { runBlocking { db.homeQuickDao().exist(wiki) } == 0 && icon(history.row(0)) == R.drawable.ic_web_add }
        tab(1)
        waitUntil("bookmark unflagged") { icon(bookmarks.row(0)) == R.drawable.ic_web_add }
        tab(0)
        waitUntil("website unflagged") { icon(cell()) == R.drawable.ic_web_add }
    }

    @Test
    fun customHomeQuickFormRefusesAnInvalidUrlAndAddsAValidOne() {
        open(addMode = true, tab = 0)
        // The custom-link button lies outside the list, so it is found from the root view.
        tab(0).rootView.findViewById<View>(R.id.tv_custom_main).performClick()
        // The form counts as shown once the latest dialog has an add button.
        waitUntil("form") { latestDialog?.findViewById<View>(R.id.btn_add) != null }
        val sheet = latestDialog
        fun field(id: Int) = sheet.findViewById<TextInputLayout>(id)
        field(R.id.text_field_name).editText!!.setText("Mine")
        // A value with spaces and no scheme is refused before anything is stored. The field error
        // is set at once, so no wait is needed.
        field(R.id.text_field_url).editText!!.setText("mine dot example")
        sheet.findViewById<View>(R.id.btn_add).performClick()
        assertEquals(screen.getString(R.string.error_url_is_empty), field(R.id.text_field_url).error)

        field(R.id.text_field_url).editText!!.setText("https://mine.example")
        sheet.findViewById<View>(R.id.btn_add).performClick()
        waitUntil("added") { runBlocking { db.homeQuickDao().loadQuick() }.isNotEmpty() }
        // Exactly one link is stored, with the name and URL typed into the second attempt.
        assertEquals(listOf("Mine" to "https://mine.example"), runBlocking { db.homeQuickDao().loadQuick() }.map { it.name to it.url })
    }

    @Test
    fun recommendedWebsitesLoadFromTheServerAndSearchFindsServerBookmarkAndHistoryResults() {
        runBlocking {
            // One bookmark and one visit are seeded whose titles or URLs contain "wiki", so the
            // search has local matches besides the server's.
            db.bookmarkDao().insertBookmark(Bookmark(folder_name = "Root", title = "Wiki notes", url = "https://notes.example/wiki"))
            db.historyDao().insertHistory(arrayOf(BrowsingHistory(title = "Old visit", url = "https://history.example/wiki")))
        }
        open(addMode = true, tab = 0)
        val list = tab(0)
        // These group names come from the stub server, in this order.
        waitUntil("groups", { titles(list) }) { titles(list) == listOf("Recommended", "Video", "Shopping") }
        val grid = list.row(0).findViewById<RecyclerView>(R.id.trv_item)
        assertEquals("Wikipedia", grid.row(0).text(R.id.tv_title))

        // Typing starts the search. The expected order is the server result, then the bookmark,
        // then the history entry.
        screen.findViewById<EditText>(R.id.et_input).setText("wiki")
        val results = screen.findViewById<RecyclerView>(R.id.trv_search)
        waitUntil("results", { results.rows }) {
            results.rows.map { (it as WebsiteSearchItem).name } == listOf("Wikipedia", "Wiki notes", "Old visit")
        }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.cl_search).visibility)
        // The keyboard's done key comes with no key event, and the results stay.
        screen.findViewById<EditText>(R.id.et_input).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Still three rows after the done action, so pressing done does not clear the search.
        assertEquals(3, results.rows.size)
    }
}
