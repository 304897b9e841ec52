package com.misaren.fbrowser.view.funwall

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.book.BookChapter
import com.misaren.fbrowser.data.model.FunWall
import com.misaren.fbrowser.extra.Hotspoter
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.idleUntil
import com.misaren.fbrowser.view.funwall.holder.BookshelfHolder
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
import stubs.server.StubServer

/** Home feed cards that fetch their own content. */
@RunWith(RobolectricTestRunner::class)
class FunWallCardsTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Before
    fun setUp() {
        StubServer.start()
    }

    @After
    fun tearDown() = resetSingletons()

    private fun inflate(layout: Int) = LayoutInflater.from(activity).inflate(layout, FrameLayout(activity), false)

    @Test
    fun weatherCardShowsTheWeatherOfTheCityTheIpIsIn() {
        val holder = WeatherHolder(inflate(R.layout.item_fun_wall_weather))
        holder.data = FunWall(1, null, "Weather", mutableListOf(), null, null)
        holder.bind()
        idleUntil { holder.tvTitle.text.isNotEmpty() }
        assertEquals("深圳", holder.tvTitle.text.toString())
        assertEquals("晴 28 °", holder.tvDescription.text.toString())
    }

    @Test
    fun bookshelfCardShowsTheNewestBookAlsoWhenItIsReadBeforeTheCardIsBound() {
        runBlocking { AppDatabase.instance.bookDao().collectChapter(BookChapter(0, "Dune", null, "Dune 1", "https://novel.example/dune/1", "2021-06-01 10:00:00")) }
        val adapter = FunWallAdapter(mutableListOf(FunWall(8, null, "", null, "More", "fbrowser://bookshelf")))
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), FunWallViewType.viewTypeBookshelf) as BookshelfHolder
        idleUntil { holder.items.size == 2 }
        adapter.onBindViewHolder(holder, 0)
        assertEquals(listOf("我的书架", "Dune 1"), listOf(holder.tvLeftTitle, holder.tvRightTitle).map { it.text.toString() })
    }

    @Test
    fun searchBarRotatesTheHotWordsEverySixSeconds() {
        val holder = SearchBarHolder(inflate(R.layout.item_fun_wall_search)) {}
        // Its timer runs while it is on screen.
        activity.setContentView(holder.itemView)
        idleUntil { Hotspoter.getInstance().hotWords.isNotEmpty() }
        val words = Hotspoter.getInstance().hotWords
        val shown = holder.itemView.findViewById<TextView>(R.id.tv_hotspot)
        idleUntil { shown.text.toString() == words[0] }
        idleUntil { shown.text.toString() == words[1] }
    }
}
