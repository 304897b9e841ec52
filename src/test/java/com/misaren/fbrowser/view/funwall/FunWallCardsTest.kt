/*
 * Drives home-feed card holders directly, with views inflated into a throwaway parent and the stub
 * server started before each test. Weather and search-bar holders fetch their content
 * asynchronously, so each check waits with idleUntil. Bookshelf holders reload from the book DAO
 * when an "add_bookshelf" event is sent. The quick-link holder edits its adapter's item list in
 * place. Shared singletons are reset after each test.
 */
package com.misaren.fbrowser.view.funwall

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.book.BookChapter
import com.misaren.fbrowser.data.model.FunWall
import com.misaren.fbrowser.data.model.HomeQuick
import com.misaren.fbrowser.extra.Hotspoter
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.idleUntil
import com.misaren.fbrowser.view.funwall.holder.BookshelfHolder
import com.misaren.fbrowser.view.funwall.holder.HomeQuickHolder
import com.misaren.fbrowser.view.funwall.holder.SearchBarHolder
import com.misaren.fbrowser.view.funwall.holder.WeatherHolder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** Home feed cards that fetch their own content, and the quick links. */
@RunWith(RobolectricTestRunner::class)
class FunWallCardsTest {
    /**
     * One activity per test instance hosts the inflated views; the destroyed-screen test builds a
     * second one so it can tear that one down.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Before
    fun setUp() {
        StubServer.start()
    }

    @After
    fun tearDown() = resetSingletons()

    /**
     * The FrameLayout only supplies layout params; with attachToRoot false the view stays
     * detached, so each test decides whether it goes on screen.
     */
    private fun inflate(layout: Int) = LayoutInflater.from(activity).inflate(layout, FrameLayout(activity), false)

    @Test
    fun weatherCardShowsTheWeatherOfTheCityTheIpIsIn() {
        val holder = WeatherHolder(inflate(R.layout.item_fun_wall_weather))
        holder.data = FunWall(1, null, "Weather", mutableListOf(), null, null)
        holder.bind()
        // City and weather come from the stub server, so the title stays empty until that fetch
        // lands.
        idleUntil { holder.tvTitle.text.isNotEmpty() }
        assertEquals("深圳", holder.tvTitle.text.toString())
        assertEquals("晴 28 °", holder.tvDescription.text.toString())
    }

    @Test
    fun bookshelfCardShowsTheNewestBookAlsoWhenItIsReadBeforeTheCardIsBound() {
        // The chapter is written before the holder exists. The holder's own load must therefore
        // already find it: two items, the shelf heading and the newest chapter.
        runBlocking { AppDatabase.getInstance().bookDao().collectChapter(BookChapter(0, "Dune", null, "Dune 1", "https://novel.example/dune/1", "2021-06-01 10:00:00")) }
        val adapter = FunWallAdapter(mutableListOf(FunWall(8, null, "", null, "More", "fbrowser://bookshelf")))
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), FunWallViewType.viewTypeBookshelf) as BookshelfHolder
        idleUntil { holder.items.size == 2 }
        // Binding only after the load finishes covers the case named by the test: the book was
        // read before bind ran.
        adapter.onBindViewHolder(holder, 0)
        assertEquals(listOf("我的书架", "Dune 1"), listOf(holder.tvLeftTitle, holder.tvRightTitle).map { it.text.toString() })
    }

    @Test
    fun bookshelfCardStopsRefreshingOnceItsScreenIsDestroyed() {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val adapter = FunWallAdapter(mutableListOf())
        val gone = adapter.onCreateViewHolder(FrameLayout(screen.get()), FunWallViewType.viewTypeBookshelf) as BookshelfHolder
        val shown = adapter.onCreateViewHolder(FrameLayout(activity), FunWallViewType.viewTypeBookshelf) as BookshelfHolder
        idleUntil { gone.items.size == 2 && shown.items.size == 2 }
        // Destroying the first screen before the event means only the holder on the live activity
        // should react to "add_bookshelf".
        screen.pause().stop().destroy()
        runBlocking { AppDatabase.getInstance().bookDao().collectChapter(BookChapter(0, "Dune", null, "Dune 1", "https://novel.example/dune/1", "2021-06-01 10:00:00")) }
        sendEvent("add_bookshelf")
        // With no book at creation, each holder's second item is the "more" entry; after the event
        // the live holder's second item becomes the stored chapter.
        idleUntil { shown.items.getOrNull(1)?.title == "Dune 1" }
        // The same time again for the destroyed screen's card, which would refresh as well.
        repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        // The destroyed screen's holder still shows the "more" title, which shows its refresh
        // stopped with its screen.
        assertEquals(activity.getString(R.string.more), gone.items[1].title)
    }

    @Test
    fun aQuickLinkWhoseDeleteIsTappedTwiceIsRemovedOnce() {
        val holder = HomeQuickHolder(inflate(R.layout.item_fun_wall_home_quick)) {}
        activity.setContentView(holder.itemView)
        val quick = holder.recyclerView
        val links = (quick.adapter as RecyclerAdapter).items
        (quick.adapter as RecyclerAdapter).refresh(listOf("A", "B").map { HomeQuick(0, it, "https://$it.example/", "", "") } + "more")
        idleUntil { quick.findViewHolderForAdapterPosition(0) != null }
        // A long press exposes the delete control that is looked up below; idleUntil { true }
        // gives pending main-thread work one pass.
        quick.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        idleUntil { true }
        // The second tap lands before the list is laid out again.
        val delete = quick.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_delete_quick)
        delete.performClick()
        // Both clicks hit the same view, the one for "A"; the assertion shows the second click did
        // not also remove "B".
        delete.performClick()
        assertEquals(listOf("B", "more"), links.map { (it as? HomeQuick)?.name ?: it })
    }

    @Test
    fun searchBarRotatesTheHotWordsEverySixSeconds() {
        val holder = SearchBarHolder(inflate(R.layout.item_fun_wall_search)) {}
        // Its timer runs while it is on screen.
        activity.setContentView(holder.itemView)
        // Hot words load asynchronously, and the rotation has nothing to show until the list is
        // filled.
        idleUntil { Hotspoter.getInstance().hotWords.isNotEmpty() }
        val words = Hotspoter.getInstance().hotWords
        val shown = holder.itemView.findViewById<TextView>(R.id.tv_hotspot)
        idleUntil { shown.text.toString() == words[0] }
        // Reaching words[1] depends on idleUntil letting the six-second timer fire.
        idleUntil { shown.text.toString() == words[1] }
    }
}
