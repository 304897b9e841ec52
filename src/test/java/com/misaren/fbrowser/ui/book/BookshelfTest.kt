/*
 * Tests BookshelfActivity over books collected into the database through bookDao. The shelf lists
 * one row per book followed by a "more" row. A click opens the book in MainActivity with read mode
 * ready for its chapter URL, and a long click deletes it after confirmation. Rows are read from
 * the RecyclerAdapter wrapped inside LoadMoreAdapter, and loading finishes on other threads, so
 * each step waits with waitFor. The second test checks that the page loaded after a delete still
 * continues right after the first page.
 */
package com.misaren.fbrowser.ui.book

import android.content.DialogInterface
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.LoadMoreWrapper.LoadMoreAdapter
import com.github.nukc.recycleradapter.RecyclerAdapter
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.book.BookChapter
import com.misaren.fbrowser.data.model.book.BookItem
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.MainActivity
import com.misaren.fbrowser.web.WebTestKit.waitFor
import com.misaren.fbrowser.web.readmode.ReadModeHandler
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class BookshelfTest {
    @After
    fun tearDown() = resetSingletons()

    @Test
    fun bookshelfListsOpensAndDeletesABook() {
        val books = AppDatabase.getInstance().bookDao()
        runBlocking {
            books.collectChapter(BookChapter(0, "Dune", null, "Dune 1", "https://novel.example/dune/1", "2021-06-01 10:00:00"))
            books.collectChapter(BookChapter(0, "Emma", null, "Emma 1", "https://novel.example/emma/1", "2021-06-01 11:00:00"))
        }
        val shelf = Robolectric.buildActivity(BookshelfActivity::class.java).setup().get()
        val list = shelf.findViewById<RecyclerView>(R.id.recycler_view)
        // The rows live in the inner RecyclerAdapter that LoadMoreAdapter wraps; this items list
        // is read again by each later wait, so it reflects updates.
        val items = ((list.adapter as LoadMoreAdapter).originalAdapter as RecyclerAdapter).items
        waitFor { items.size == 3 }
        // Rows that are not books compare as themselves, and the trailing one equals the string
        // "more".
        assertEquals(listOf("Dune", "Emma", "more"), items.map { (it as? BookItem)?.name ?: it })

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Opening a book readies read mode for that chapter's URL and starts the browser.
        assertTrue(ReadModeHandler.INSTANCE.canAutoEnter("https://novel.example/dune/1"))
        assertEquals(MainActivity::class.java.name, shadowOf(shelf).nextStartedActivity.component!!.className)

        // Deleting takes a long click for the popup menu, a direct call to its delete item's
        // listener, then the confirmation dialog's positive button.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_delete))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The database count decides when the delete has finished; the list is then checked to
        // have dropped the row too.
        waitFor { runBlocking { books.count() } == 1 }
        assertEquals(listOf("Emma", "more"), items.map { (it as? BookItem)?.name ?: it })
    }

    @Test
    fun aSecondPageOfBooksComesAfterTheFirstAlsoAfterADelete() {
        // %02d pads to two digits, so "Book 01" to "Book 22" sort as text in the same order as
        // their numbers.
        val names = (1..22).map { "Book %02d".format(it) }
        runBlocking {
            names.forEach { AppDatabase.getInstance().bookDao().collectChapter(BookChapter(0, it, null, "$it 1", "https://novel.example/$it", "2021-06-01 10:00:00")) }
        }
        val shelf = Robolectric.buildActivity(BookshelfActivity::class.java).setup().get()
        val list = shelf.findViewById<RecyclerView>(R.id.recycler_view)
        val items = ((list.adapter as LoadMoreAdapter).originalAdapter as RecyclerAdapter).items
        waitFor { items.size == 22 }
        // The first book is deleted; the next page still starts with the book after the first page.
        shelf.showDeleteBookDialog(items[0] as BookItem, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { runBlocking { AppDatabase.getInstance().bookDao().count() } == 21 }
        // Scrolled to the end, the list loads the next page.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitFor { items.size == 22 && items[20] is BookItem }
        // Book 02 through Book 22, then "more": no book is skipped or repeated at the page
        // boundary.
        assertEquals(names.drop(1) + "more", items.map { (it as? BookItem)?.name ?: it })
    }
}
