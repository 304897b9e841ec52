/*
 * Exercises the short-video channel under Robolectric, starting StubServer and a fresh Host before
 * each test and resetting singletons after. The tests cover the home feed's card, the channel's
 * category tabs with their paged grids, the ViewPager2 player whose pages are WebViews controlled
 * through evaluated JavaScript, and the play-record list stored through the database's short-video
 * DAO. Private helpers hide the waiting and lookup: grid finds a tab's fragment by its "f" tag,
 * page finds a player holder, opens replays a started intent as the system would, and views reads
 * a video's count from the server. Loading is asynchronous, so every check polls with waitUntil.
 */
package com.misaren.fbrowser.ui.shortvideo

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.github.nukc.stateview.StateView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.FunWall
import com.misaren.fbrowser.data.model.FunWallItem
import com.misaren.fbrowser.data.model.ShortVideo
import com.misaren.fbrowser.data.model.ShortVideoPlayRecord
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.bookmark.Host
import com.misaren.fbrowser.ui.bookmark.latestDialog
import com.misaren.fbrowser.ui.bookmark.longPressAndPick
import com.misaren.fbrowser.ui.bookmark.row
import com.misaren.fbrowser.ui.bookmark.rows
import com.misaren.fbrowser.ui.bookmark.waitUntil
import com.misaren.fbrowser.view.funwall.holder.ShortVideosHolder
import com.misaren.fbrowser.web.js.FvideoJavascriptInterface
import kotlinx.coroutines.runBlocking
import me.drakeet.floo.Floo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** The short-video channel: the home feed's card, the category lists, the player and the play records. */
@RunWith(RobolectricTestRunner::class)
class ShortVideoTest {
    private lateinit var host: Host

    @Before
    fun setUp() {
        StubServer.start()
        host = Host()
    }

    @After
    fun tearDown() = resetSingletons()

    /**
     * Navigates through Floo's route for the channel from the host's activity and returns the list
     * screen that is started.
     */
    private fun openChannel() = host.launch(ShortVideoListActivity::class.java) { Floo.navigation(it, "fbrowser://shortvideo").start() }

    private fun ShortVideoListActivity.grid(page: Int): RecyclerView {
        // Page fragments are created only once their tab is reached, so the test waits for the tag
        // to resolve to a fragment with a view.
        waitUntil("page $page") { supportFragmentManager.findFragmentByTag("f$page")?.view != null }
        return supportFragmentManager.findFragmentByTag("f$page")!!.requireView().findViewById(R.id.recycler_view)
    }

    private fun titles(list: RecyclerView) = list.rows.map { (it as ShortVideo).title }

    /**
     * Expects exactly one StateView in content (single() throws otherwise); returns null while it
     * is hidden, or else its first visible TextView, which the tests click as the retry.
     */
    private fun retryOf(content: ViewGroup): TextView? = content.children.filterIsInstance<StateView>().single()
        .takeIf { it.visibility == View.VISIBLE }?.children?.filterIsInstance<TextView>()?.firstOrNull { it.visibility == View.VISIBLE }

    /** Runs [action] on this screen and starts the screen it asks for, as the system would. */
    private fun <T : Activity> Activity.opens(type: Class<T>, action: () -> Unit): T {
        action()
        // Robolectric records the started intent but does not create the activity, so it is popped
        // here, its target checked, and the activity built from it.
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun ShortVideosPlayActivity.page(i: Int): ShortVideosPlayActivity.ShortVideoHolder {
        waitUntil("player page $i") { findViewById<ViewPager2>(R.id.view_pager).adapter != null }
        // Child 0 of the ViewPager2 is its internal RecyclerView, through which holders are found
        // by adapter position.
        val pages = findViewById<ViewPager2>(R.id.view_pager)[0] as RecyclerView
        waitUntil("player page $i") { pages.findViewHolderForAdapterPosition(i) != null }
        return pages.findViewHolderForAdapterPosition(i) as ShortVideosPlayActivity.ShortVideoHolder
    }

    /**
     * The last script evaluated in the page's WebView; tests compare it with the play and pause
     * calls.
     */
    private val ShortVideosPlayActivity.ShortVideoHolder.lastScript get() = shadowOf(webView).lastEvaluatedJavascript

    /** What the page's video.min.js does once it finds a video in the page. */
    private fun ShortVideosPlayActivity.ShortVideoHolder.pageHasVideo() {
        (shadowOf(webView).getJavascriptInterface("fvideo") as FvideoJavascriptInterface).notifyHasVideoTag()
    }

    /**
     * Parses the raw response body and reads the integer under "data".
     */
    private fun views(id: Int) = runBlocking { JsonParser.parseString(Retrofiter.api.shortVideoViews(id).string()).asJsonObject["data"].asInt }

    @Test
    fun homeCardPlaysATappedVideoAndItsMoreOpensTheChannel() {
        // The FrameLayout only supplies layout params; attach is false, so the card becomes the
        // content view on the next line.
        val card = ShortVideosHolder(LayoutInflater.from(host.activity).inflate(R.layout.item_fun_wall_rv, FrameLayout(host.activity), false))
        host.activity.setContentView(card.itemView)
        // The colour string includes alpha, so "#FFFFEB3B" parses to 0xFFFFEB3B, which the
        // assertion below converts to a signed Int.
        card.data = FunWall(2, null, "Short videos", null, "More", "fbrowser://shortvideo", body_text_color = "#FFFFEB3B")
        card.bind()
        val videos = card.itemView.findViewById<RecyclerView>(R.id.recycler_view)
        // Four items come back from the server for this card.
        waitUntil("card videos") { videos.rows.size == 4 }
        // The video titles take the card's body colour, so they stay readable on its background.
        assertEquals(0xFFFFEB3B.toInt(), videos.row(0).findViewById<TextView>(R.id.tv_title).currentTextColor)
        val player = host.launch(ShortVideosPlayActivity::class.java) { videos.row(1).performClick() }
        // Tapping row 1 opens the player on page 1 with that item's URL loaded, so positions carry
        // over from card to player.
        assertEquals((videos.rows[1] as FunWallItem).url, shadowOf(player.page(1).webView).lastLoadedUrl)
        // The card's More link opens the channel list.
        host.launch(ShortVideoListActivity::class.java) { card.itemView.findViewById<View>(R.id.tv_more).performClick() }
    }

    @Test
    fun channelListsCategoriesAndACategorysVideosFromTheServerAndLoadsTheNextPage() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = connectivity.activeNetworkInfo
        // Starting offline makes the category load fail.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val screen = openChannel()
        val content = screen.findViewById<FrameLayout>(R.id.layout_content)
        // The failed load shows the StateView, whose visible text is the retry.
        waitUntil("categories retry") { retryOf(content) != null }

        shadowOf(connectivity).setActiveNetworkInfo(online)
        retryOf(content)!!.performClick()
        val tabs = screen.findViewById<TabLayout>(R.id.tab_layout)
        waitUntil("tabs") { tabs.tabCount == 4 }
        // The "全部" tab comes first, followed by the server's three categories.
        assertEquals(listOf("全部", "Funny", "Animals", "Sports"), (0 until 4).map { tabs.getTabAt(it)!!.text })
        // Once the categories load, the StateView is hidden again.
        assertEquals(null, retryOf(content))

        // The "all" page failed offline too: its own retry loads the first 18, the end of the list the rest.
        val all = screen.grid(0)
        waitUntil("all retry") { retryOf(all.parent as ViewGroup) != null }
        retryOf(all.parent as ViewGroup)!!.performClick()
        // The "all" page was also created offline, so it needs its own retry; its first page holds
        // at least 18 items.
        waitUntil("first page", { all.rows.size }) { all.rows.size >= 18 }
        assertEquals("Longest rally", titles(all)[0])
        // Reaching row 18, one past the first page, brings on the next page; a total of 20 means
        // it held 2.
        all.row(18)
        waitUntil("next page", { all.rows.size }) { all.rows.size == 20 }

        tabs.getTabAt(2)!!.select()
        // Page 2 matches the selected tab index, Animals.
        val animals = screen.grid(2)
        waitUntil("animals", { titles(animals) }) { animals.rows.isNotEmpty() }
        assertEquals(listOf("Otters holding hands", "Goat on a trampoline", "Kitten nap", "Puppy vs mirror", "Parrot sings",
            "Dog learns to skate", "Cat meets cucumber"), titles(animals))
    }

    @Test
    fun aRecordDeletedFromTheFirstPageMovesTheNextPageUpOneRow() {
        val dao = AppDatabase.getInstance().shortVideoDao()
        // Nineteen records, ids 10 to 28, whose play times end in seconds 10 to 28, so each sorts
        // in a distinct place.
        runBlocking { (10..28).forEach { dao.insertPlayRecord(ShortVideoPlayRecord(0, it, "Video $it", "https://video.example.org/v/$it", null, "2021-05-01 10:00:$it")) } }
        val screen = openChannel()
        val toolbar = screen.findViewById<Toolbar>(R.id.toolbar)
        waitUntil("history action") { toolbar.menu.findItem(R.id.menu_history)?.actionView != null }
        toolbar.menu.findItem(R.id.menu_history).actionView!!.performClick()
        waitUntil("records fragment") { screen.supportFragmentManager.fragments.any { it is ShortVideoRecordsFragment && it.view != null } }
        val records = screen.supportFragmentManager.fragments.filterIsInstance<ShortVideoRecordsFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The first page shows 18 of the 19 records.
        waitUntil("first page") { records.rows.size == 18 }
        longPressAndPick(records.row(0), screen.getString(R.string.short_video_delete))
        // After one deletion the DAO holds 18 records, one of them previously on the second page.
        waitUntil("deleted") { runBlocking { dao.loadPlayRecords(0, 30) }.size == 18 }
        // The row after the last item is the footer; its end-of-list text shows that the next page
        // has loaded and was the final one.
        waitUntil("next page", { titles(records) }) { (records.row(records.rows.size) as? TextView)?.text == screen.getString(R.string.libs_no_more) }
        // The list must match the DAO's order exactly, with the record from the next page moved up
        // one row.
        assertEquals(runBlocking { dao.loadPlayRecords(0, 30) }.map { it.title }, titles(records))
    }

    @Test
    fun tappedVideoPlaysPagingPausesTheOldPageAndPlaysTheNewAndItsRecordIsListedThenDeleted() {
        val screen = openChannel()
        // The history action's guide bubble shows once; closing it lets Back work again.
        val toolbar = screen.findViewById<Toolbar>(R.id.toolbar)
        waitUntil("history action") { toolbar.menu.findItem(R.id.menu_history)?.actionView != null }
        // The tips flag is still false, so the guide bubble is showing at this point.
        assertFalse(SharedPreferenceInstructionStorage.getInstance().enterVideoHistoryTips)
        // The bubble's close button is looked up from the window's decor view rather than the
        // content view.
        screen.window.decorView.findViewById<View>(R.id.btn_close).performClick()

        screen.findViewById<TabLayout>(R.id.tab_layout).apply { waitUntil("tabs") { tabCount == 4 } }.getTabAt(1)!!.select()
        val funny = screen.grid(1)
        // The Funny category holds seven videos.
        waitUntil("funny") { funny.rows.size == 7 }
        // Read before playing so the view added by playback can be measured.
        val viewsBefore = views(13)
        val player = screen.opens(ShortVideosPlayActivity::class.java) { funny.row(2).performClick() }
        // Row 2 of the newest-first list is video 13: its page is shown and played once it has found its video.
        val page = player.page(2)
        assertEquals(2, player.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        assertEquals("https://video.example.org/v/13", shadowOf(page.webView).lastLoadedUrl)
        // Simulates the page's script reporting a video through the "fvideo" interface; only then
        // is playback started.
        page.pageHasVideo()
        waitUntil("play") { page.lastScript == "play_current_video()" }
        // Near the end of the list the videos older than the last are fetched; the full versions give the page its button.
        waitUntil("more videos") { player.findViewById<ViewPager2>(R.id.view_pager).adapter!!.itemCount == 10 }
        waitUntil("full versions") { page.btn.visibility == View.VISIBLE }
        var probes = 0
        // The k-th probe subtracts k, so the condition holds once the count has risen by one more
        // than the probes made so far, e.g. a rise of 4 on the third probe.
        waitUntil("view counted") { views(13) - viewsBefore - ++probes == 1 }

        // Moving to page 3 pauses the page that was shown.
        player.findViewById<ViewPager2>(R.id.view_pager).currentItem = 3
        waitUntil("pause") { page.lastScript == "pause_current_video()" }
        val next = player.page(3)
        next.pageHasVideo()
        waitUntil("play next") { next.lastScript == "play_current_video()" }
        // A page that is no longer shown is not played when it reports its video.
        page.pageHasVideo()
        shadowOf(Looper.getMainLooper()).idle()
        // The old page stays paused even though it has just reported a video.
        assertEquals("pause_current_video()", page.lastScript)

        toolbar.menu.findItem(R.id.menu_history).actionView!!.performClick()
        waitUntil("records fragment") { screen.supportFragmentManager.fragments.any { it is ShortVideoRecordsFragment && it.view != null } }
        val records = screen.supportFragmentManager.fragments.filterIsInstance<ShortVideoRecordsFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Compared as a set, so the records' order does not matter.
        waitUntil("records", { titles(records) }) { titles(records).toSet() == setOf("Cat vs laser pointer", "Dance battle") }
        records.row(0).performClick()
        // Tapping a record starts the player.
        assertEquals(ShortVideosPlayActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        longPressAndPick(records.row(0), screen.getString(R.string.short_video_delete))
        val dao = AppDatabase.getInstance().shortVideoDao()
        // The deletion must show both in the list and in the DAO.
        waitUntil("one deleted") { records.rows.size == 1 && runBlocking { dao.loadPlayRecords(0, 18) }.size == 1 }
        (records.parent as View).findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_delete_all, 0)
        (latestDialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After "delete all" is confirmed, both the list and the DAO must be empty.
        waitUntil("all deleted") { records.rows.isEmpty() && runBlocking { dao.loadPlayRecords(0, 18) }.isEmpty() }

        // The first Back closes the records fragment; idling lets that transaction finish before
        // the check.
        screen.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.supportFragmentManager.fragments.any { it is ShortVideoRecordsFragment })
        // With the fragment gone, the second Back finishes the screen.
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
}
