/*
 * Drives the bookmark tab of WebsiteActivity through its options menu, dialogs, rows and edit bar,
 * then checks both the rows shown and what bookmarkDao stores. Most tests seed folders and
 * bookmarks into the database before opening the screen. The last test signs in against StubServer
 * and checks that create, edit and delete reach the server. Work finishes on other threads, so
 * each step waits with waitUntil for the list or the database to show its result. Signing out
 * before and after each test keeps a user from carrying over between tests.
 */
package com.misaren.fbrowser.ui.bookmark

import android.widget.AutoCompleteTextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder
import com.misaren.fbrowser.extension.RemoteFun
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** The bookmark tab of the bookmarks screen, driven as a user drives it. */
@RunWith(RobolectricTestRunner::class)
class BookmarkScreensTest : RemoteFun {
    /**
     * A getter, so each use asks AppDatabase.getInstance() again instead of holding the instance
     * from when the test object was made.
     */
    private val dao get() = AppDatabase.getInstance().bookmarkDao()
    /**
     * Built on first use; the launch goes through it, and host.opened records the URLs the screen
     * asked to open.
     */
    private val host by lazy { Host() }
    /**
     * Set by openBookmarks and read by menu and the tests, so openBookmarks must run first in each
     * test.
     */
    private lateinit var screen: WebsiteActivity

    @Before
    fun setUp() {
        StubServer.start()
        // Starts signed out; the one test that needs a user signs in itself.
        UserSignInHandler.getInstance().signOut()
    }

    @After
    fun tearDown() {
        UserSignInHandler.getInstance().signOut()
        resetSingletons()
    }

    private fun openBookmarks(): RecyclerView {
        screen = host.launch(WebsiteActivity::class.java) { WebsiteActivity.start(it, model = false) }
        // single() fails the test if the screen holds no BookmarkFragment or more than one.
        val fragment = screen.supportFragmentManager.fragments.filterIsInstance<BookmarkFragment>().single()
        // Rows are read only after the view model's add value is set.
        waitUntil("first page") { fragment.viewModel.add.value != null }
        return fragment.requireView().findViewById(R.id.recycler_view)
    }

    /**
     * Folder rows give their name and bookmark rows their title; any other row type fails the
     * cast.
     */
    private fun titles(list: RecyclerView) = list.rows.map { (it as? BookmarkFolder)?.name ?: (it as Bookmark).title }

    private fun menu(id: Int): AlertDialog {
        // clickMenuItem on the activity shadow sends this id to the options-menu handler; the
        // helper then waits for the dialog it opens to show.
        shadowOf(screen).clickMenuItem(id)
        waitUntil("dialog") { latestDialog?.isShowing == true }
        return latestDialog as AlertDialog
    }

    /**
     * Runs the suspend setup in runBlocking so the inserts are done before the screen opens.
     */
    private fun seed(block: suspend () -> Unit) = runBlocking { block() }

    @Test
    fun createFolderAndBookmarkThenBrowseInAndBackUp() {
        val list = openBookmarks()
        menu(R.id.menu_new_folder).fillAndOk(R.id.text_field_name to "Work")
        waitUntil("folder row", { titles(list) }) { titles(list) == listOf("Work") }

        // The bookmark goes into Work, picked from the folder drop-down.
        val dialog = menu(R.id.menu_new_bookmark)
        (dialog.findViewById<TextInputLayout>(R.id.text_field_folder)!!.editText as AutoCompleteTextView).pickFromDropDown("Work")
        dialog.fillAndOk(R.id.text_field_name to "Docs", R.id.text_field_url to "https://docs.example.com")
        waitUntil("saved") { runBlocking { dao.loadAllBookmarks() }.isNotEmpty() }
        val work = runBlocking { dao.loadAllFolders() }.single { it.name == "Work" }
        // The stored bookmark is tied to Work by folder_id, not only by name.
        assertEquals(work.id, runBlocking { dao.loadAllBookmarks() }.single().folder_id)
        // Still at the root, only Work shows, because the bookmark went inside it.
        assertEquals(listOf("Work"), titles(list))

        list.row(0).performClick()
        // Inside a folder, the first row is Back, followed by sub-folders and then bookmarks.
        waitUntil("inside Work") { titles(list) == listOf("Back", "Docs") }
        // A folder created while Work is shown becomes Work's child.
        menu(R.id.menu_new_folder).fillAndOk(R.id.text_field_name to "Sub")
        waitUntil("sub-folder row") { titles(list) == listOf("Back", "Sub", "Docs") }
        list.row(1).performClick()
        waitUntil("inside Sub") { titles(list) == listOf("Back") }
        // Back leads one level up each time, to the very folder it came from.
        list.row(0).performClick()
        waitUntil("back in Work") { titles(list) == listOf("Back", "Sub", "Docs") }
        list.row(0).performClick()
        waitUntil("back at the root") { titles(list) == listOf("Work") }

        list.row(0).performClick()
        waitUntil("inside Work again") { titles(list).size == 3 }
        // Row 2 is Docs, after Back and Sub; clicking a bookmark hands its URL to host and
        // finishes the screen.
        list.row(2).performClick()
        waitUntil("opened") { host.opened == listOf("https://docs.example.com") }
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aFolderOpensAtItsFirstRowAndLoadsTheNextPageOnlyAtItsEnd() {
        seed {
            // The new folder's id ties the 23 bookmarks below to it.
            val folder = dao.insertFolder(BookmarkFolder(name = "Novels", parent_name = "Root")).toInt()
            repeat(23) { dao.insertBookmark(Bookmark(folder_id = folder, folder_name = "Novels", title = "B$it", url = "https://b$it.example")) }
        }
        val list = openBookmarks()
        list.row(0).performClick()
        // The first page: the back row and 20 bookmarks, shown from the top.
        waitUntil("first page", { titles(list) }) { list.rows.size == 21 }
        // The sleep gives an unwanted second page time to load; the next assert fails if one did,
        // since opening must load only the first page.
        Thread.sleep(300)
        // A wait that holds at once, used to run work posted during the sleep.
        waitUntil("settled") { true }
        assertEquals(21, list.rows.size)
        // The list must open at its top, not scrolled toward the rows loaded last.
        assertEquals(0, (list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
        // Each poll scrolls to the current last row to pull in the next page; 1 back row plus 23
        // bookmarks makes 24 rows once every page is in.
        waitUntil("all pages", { list.rows.size }) {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            list.rows.size == 24
        }
    }

    @Test
    fun editBookmarkNameUrlAndFolder() {
        seed {
            dao.insertFolder(BookmarkFolder(name = "Work", parent_name = "Root"))
            dao.insertBookmark(Bookmark(folder_name = "Root", title = "Old", url = "https://old.example"))
        }
        val list = openBookmarks()
        waitUntil("rows", { titles(list) }) { titles(list) == listOf("Work", "Old") }
        // Row 1 is Old, after the folder row.
        longPressAndPick(list.row(1), "Edit")
        waitUntil("dialog") { latestDialog?.isShowing == true }
        val dialog = latestDialog as AlertDialog
        (dialog.findViewById<TextInputLayout>(R.id.text_field_folder)!!.editText as AutoCompleteTextView).pickFromDropDown("Work")
        dialog.fillAndOk(R.id.text_field_name to "New", R.id.text_field_url to "https://new.example")

        // Moved out of the folder shown, it leaves the list.
        waitUntil("row gone", { titles(list) to runBlocking { dao.loadAllBookmarks() } }) { titles(list) == listOf("Work") }
        // The stored row is waited for separately, since the row leaving the list does not show
        // that the write has finished.
        waitUntil("stored") { runBlocking { dao.loadAllBookmarks() }.single().title == "New" }
        val stored = runBlocking { dao.loadAllBookmarks() }.single()
        assertEquals("https://new.example", stored.url)
        val work = runBlocking { dao.loadAllFolders() }.single { it.name == "Work" }
        // folder_id and folder_name must both follow the move, so they are compared as one pair.
        assertEquals(work.id to "Work", stored.folder_id to stored.folder_name)
    }

    @Test
    fun aFolderPickedFromTheNarrowedDropDownIsTheOneTaken() {
        seed {
            dao.insertFolder(BookmarkFolder(name = "Play", parent_name = "Root"))
            dao.insertFolder(BookmarkFolder(name = "Work", parent_name = "Root"))
            dao.insertBookmark(Bookmark(folder_name = "Root", title = "Old", url = "https://old.example"))
        }
        val list = openBookmarks()
        // Folders come first, then bookmarks.
        waitUntil("rows", { titles(list) }) { titles(list) == listOf("Play", "Work", "Old") }
        val work = runBlocking { dao.loadAllFolders() }.single { it.name == "Work" }.id
        // Typing "Wo" narrows the drop-down to Work alone.
        fun pickWork(dialog: AlertDialog) = dialog.apply {
            (findViewById<TextInputLayout>(R.id.text_field_folder)!!.editText as AutoCompleteTextView).run {
                // AutoCompleteTextView filters on a worker thread, so the narrowed adapter count
                // has to be waited for.
                setText("Wo")
                waitUntil("narrowed") { adapter.count == 1 }
                // Work sits at position 0 of the narrowed list, while Play holds position 0 of the
                // full one, so a pick resolved by position against the full list would take Play.
                pickFromDropDown("Work")
            }
        }

        // The same pick is used three ways: for a new bookmark, for a new folder and when editing
        // Old.
        pickWork(menu(R.id.menu_new_bookmark)).fillAndOk(R.id.text_field_name to "Docs", R.id.text_field_url to "https://docs.example")
        waitUntil("bookmark saved") { runBlocking { dao.loadAllBookmarks() }.size == 2 }
        pickWork(menu(R.id.menu_new_folder)).fillAndOk(R.id.text_field_name to "Sub")
        // Root, Play, Work and the new Sub make 4 folders.
        waitUntil("folder saved") { runBlocking { dao.loadAllFolders() }.size == 4 }
        // Row 2 is Old, after Play and Work; Docs went into Work and does not show at the root.
        longPressAndPick(list.row(2), "Edit")
        waitUntil("dialog") { latestDialog?.isShowing == true }
        // Only the folder changes; pressing OK directly keeps the name and URL.
        pickWork(latestDialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Docs and the moved Old both point at Work.
        waitUntil("moved", { runBlocking { dao.loadAllBookmarks() } }) { runBlocking { dao.loadAllBookmarks() }.all { it.folder_id == work } }
        // The narrowed pick also made Sub a child of Work.
        assertEquals(work, runBlocking { dao.loadAllFolders() }.single { it.name == "Sub" }.parent_id)
        assertEquals(listOf("Play", "Work"), titles(list))
    }

    @Test
    fun aBookmarkDeletedFromItsMenuStaysGoneAfterAMultiSelectDelete() {
        seed { listOf("A", "B", "C").forEach { dao.insertBookmark(Bookmark(folder_name = "Root", title = it, url = "https://$it.example")) } }
        val list = openBookmarks()
        waitUntil("rows", { titles(list) }) { titles(list) == listOf("A", "B", "C") }
        // Deletes A through its long-press menu.
        longPressAndPick(list.row(0), "Delete")
        waitUntil("one deleted") { runBlocking { dao.bookmarkCount() } == 2 }

        // fac_edit switches to multi-select, where clicking a row selects it instead of opening
        // it.
        screen.findViewById<android.view.View>(R.id.fac_edit).performClick()
        // Row 0 is now B.
        list.row(0).performClick()
        screen.findViewById<android.view.View>(R.id.tv_delete).performClick()
        latestDialog.findViewById<android.view.View>(R.id.btn_confirm).performClick()
        // Only C is left: A stayed deleted and B went in the multi-select delete.
        waitUntil("deleted") { runBlocking { dao.loadAllBookmarks() }.map { it.title } == listOf("C") }
        assertEquals(listOf("C"), titles(list))
    }

    @Test
    fun multiSelectDeletesFolderWithItsBookmarksAfterConfirming() {
        seed {
            val old = dao.insertFolder(BookmarkFolder(name = "Old", parent_name = "Root")).toInt()
            dao.insertBookmark(Bookmark(folder_id = old, folder_name = "Old", title = "Inside", url = "https://inside.example"))
            dao.insertBookmark(Bookmark(folder_name = "Root", title = "Gone", url = "https://gone.example"))
            dao.insertBookmark(Bookmark(folder_name = "Root", title = "Keep", url = "https://keep.example"))
        }
        val list = openBookmarks()
        waitUntil("rows", { titles(list) }) { titles(list) == listOf("Old", "Gone", "Keep") }
        screen.findViewById<android.view.View>(R.id.fac_edit).performClick()
        screen.findViewById<android.view.View>(R.id.tv_delete).performClick()
        // Delete with nothing selected shows a toast instead of the confirmation.
        assertEquals(screen.getString(R.string.please_select_one), ShadowToast.getTextOfLatestToast())

        // Selects the folder Old and the bookmark Gone, leaving Keep.
        list.row(0).performClick()
        list.row(1).performClick()
        screen.findViewById<android.view.View>(R.id.tv_delete).performClick()
        val dialog = latestDialog
        // With two of three rows selected, the dialog uses title_delete_bookmarks; the select-all
        // test expects title_delete_all_bookmarks.
        assertEquals(screen.getString(R.string.title_delete_bookmarks), dialog.findViewById<android.widget.TextView>(R.id.tv_content).text)
        dialog.findViewById<android.view.View>(R.id.btn_confirm).performClick()

        // Inside went with its folder even though it was never shown or selected.
        waitUntil("deleted") { runBlocking { dao.loadAllBookmarks() }.map { it.title } == listOf("Keep") }
        assertEquals(listOf("Keep"), titles(list))
        // Only the root folder remains.
        assertEquals(listOf(BookmarkFolder.ROOT_ID), runBlocking { dao.loadAllFolders() }.map { it.id })
    }

    @Test
    fun selectAllInsideAFolderSparesTheFolderItselfAndItsBackRow() {
        seed {
            val work = dao.insertFolder(BookmarkFolder(name = "Work", parent_name = "Root")).toInt()
            val sub = dao.insertFolder(BookmarkFolder(name = "Sub", parent_id = work, parent_name = "Work")).toInt()
            dao.insertBookmark(Bookmark(folder_id = sub, folder_name = "Sub", title = "Deep", url = "https://deep.example"))
            dao.insertBookmark(Bookmark(folder_id = work, folder_name = "Work", title = "A", url = "https://a.example"))
        }
        val list = openBookmarks()
        // Opens Work, row 0 at the root.
        list.row(0).performClick()
        waitUntil("inside Work", { titles(list) }) { titles(list) == listOf("Back", "Sub", "A") }
        screen.findViewById<android.view.View>(R.id.fac_edit).performClick()
        // Select all inside Work covers Sub and A.
        screen.findViewById<android.view.View>(R.id.tv_select_all).performClick()
        waitUntil("all selected") { true }
        screen.findViewById<android.view.View>(R.id.tv_delete).performClick()
        assertEquals(screen.getString(R.string.title_delete_all_bookmarks), latestDialog.findViewById<android.widget.TextView>(R.id.tv_content).text)
        latestDialog.findViewById<android.view.View>(R.id.btn_confirm).performClick()

        // No bookmarks are left: Deep went with Sub, and A was deleted directly.
        waitUntil("emptied") { runBlocking { dao.bookmarkCount() } == 0 }
        // Sub is gone while Root and Work remain, so the folder being shown was spared.
        assertEquals(listOf("Root", "Work"), runBlocking { dao.loadAllFolders() }.map { it.name })
        assertEquals(listOf("Back"), titles(list))
        list.row(0).performClick()
        // Back still leads to the root from the emptied folder.
        waitUntil("back at the root") { titles(list) == listOf("Work") }
    }

    @Test
    fun duplicateUrlAndEmptyNameAreRefused() {
        seed { dao.insertBookmark(Bookmark(folder_name = "Root", title = "A", url = "https://a.example")) }
        openBookmarks()
        val dialog = menu(R.id.menu_new_bookmark)
        // A name of a single space counts as empty, so a toast shows instead of a save.
        dialog.fillAndOk(R.id.text_field_name to " ", R.id.text_field_url to "https://b.example")
        assertEquals(screen.getString(R.string.error_name_is_empty), ShadowToast.getTextOfLatestToast())
        // The same dialog is used for a second try.
        dialog.fillAndOk(R.id.text_field_name to "A again", R.id.text_field_url to "https://a.example")
        // The duplicate-URL toast comes from a later callback, so it is waited for.
        waitUntil("refused") { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.url_exist) }
        // The dialog stays open and no second row is stored.
        assertTrue(dialog.isShowing)
        assertEquals(1, runBlocking { dao.bookmarkCount() })
    }

    @Test
    fun signedInCreateEditAndDeleteReachTheServer() {
        // Signs in with the user from the server's quick login; getOrThrow fails the test at once
        // if the request failed.
        UserSignInHandler.getInstance().signIn(runBlocking { fetch { Retrofiter.api.quickLogin("bookmarks-user") }.getOrThrow() })
        // The server's bookmarks as title and URL pairs.
        fun server() = runBlocking { fetch { Retrofiter.api.getAllBookmarks() }.getOrThrow() }.map { it.title to it.url }
        val list = openBookmarks()

        menu(R.id.menu_new_bookmark).fillAndOk(R.id.text_field_name to "Docs", R.id.text_field_url to "https://docs.example.com")
        waitUntil("added on the server") { server() == listOf("Docs" to "https://docs.example.com") }
        // Waits until the local row's sid is above 1, then keeps that sid to check that the edit
        // leaves it unchanged.
        waitUntil("server id stored") { runBlocking { dao.loadAllBookmarks() }.single().sid > 1 }
        val sid = runBlocking { dao.loadAllBookmarks() }.single().sid

        longPressAndPick(list.row(0), "Edit")
        waitUntil("dialog") { latestDialog?.isShowing == true }
        (latestDialog as AlertDialog).fillAndOk(R.id.text_field_name to "Manual")
        waitUntil("renamed on the server", { server() to ShadowToast.getTextOfLatestToast() }) { server() == listOf("Manual" to "https://docs.example.com") }
        // Marked synced, its server id kept.
        waitUntil("marked synced") { runBlocking { dao.loadAllBookmarks() }.single().synced }
        assertEquals(sid, runBlocking { dao.loadAllBookmarks() }.single().sid)

        longPressAndPick(list.row(0), "Delete")
        waitUntil("deleted on the server") { server().isEmpty() }
        // Deleting removes the bookmark on the server and in the local store.
        assertEquals(0, runBlocking { dao.bookmarkCount() })
    }
}
