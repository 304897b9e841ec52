/*
 * Runs bookmark sync end to end under Robolectric. Each test signs in through the api served by
 * StubServer, seeds folders and bookmarks on the server and in the Room dao, then taps the sync
 * row in UserActivity and polls until the sign-in handler records a sync time and is no longer
 * syncing. local() and server() reduce both sides to the same sorted shape, url to (server id,
 * folder name), so a single equality shows that they agree. resetSingletons runs before and after
 * every test, so the database, the handler and the api start fresh.
 */
package com.misaren.fbrowser.data.remote.sync

import android.view.View
import android.widget.TextView
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.extension.RemoteFun
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import com.misaren.fbrowser.ui.auth.waitFor
import com.misaren.fbrowser.ui.user.UserActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class BookmarkSyncTest : RemoteFun {
    /**
     * A getter rather than a stored value, so every use reaches the database built after
     * resetSingletons in setUp.
     */
    private val dao get() = AppDatabase.getInstance().bookmarkDao()
    private val signIn get() = UserSignInHandler.getInstance()

    @Before
    fun setUp() {
        resetSingletons()
        StubServer.start()
    }

    @After
    fun tearDown() = resetSingletons()

    /** url -> (server id, folder name) on each side. */
    private fun local() = runBlocking {
        // Folder ids are turned into names so the comparison does not depend on local ids, which
        // differ from the server's.
        val folders = dao.loadAllFolders().associate { it.id to it.name }
        // sid is the bookmark's server id; a folder_id with no matching folder gives a null name
        // rather than an error.
        dao.loadAllBookmarks().map { it.url to (it.sid to folders[it.folder_id]) }.sortedBy { it.first }
    }

    private fun server() = runBlocking {
        // Id 1 is mapped to Root here, so bookmarks the tests file under parent 1 compare by name
        // with the local Root folder.
        val folders = fetch { Retrofiter.api.getAllBookmarkFolders() }.getOrThrow().associate { it.id to it.name } + (1 to "Root")
        fetch { Retrofiter.api.getAllBookmarks() }.getOrThrow().map { it.url to (it.id to folders[it.folder_id]) }.sortedBy { it.first }
    }

    @Test
    fun syncMergesBothSidesOnceAndRecordsTheTime() = runBlocking {
        signIn.signIn(fetch { Retrofiter.api.quickLogin("sync-user") }.getOrThrow())
        // Server: a folder this phone synced before and one it has never seen, a bookmark in each.
        val shared = fetch { Retrofiter.api.addBookmarkFolder("Shared", 1, "Root") }.getOrThrow()
        val other = fetch { Retrofiter.api.addBookmarkFolder("Server", 1, "Root") }.getOrThrow()
        val sharedPage = fetch { Retrofiter.api.addBookmark("Shared", "https://shared.example", shared.id, "Shared") }.getOrThrow()
        val serverPage = fetch { Retrofiter.api.addBookmark("Server", "https://server.example", other.id, "Server") }.getOrThrow()
        // Phone: the synced folder and bookmark, plus a new folder and bookmark whose local id is a server id too.
        val sharedId = dao.insertFolder(BookmarkFolder(name = "Shared", parent_name = "Root", sid = shared.id, synced = true)).toInt()
        val localId = dao.insertFolder(BookmarkFolder(name = "Local", parent_name = "Root")).toInt()
        // The first bookmark carries its server id and the synced flag; the second sets neither,
        // and its local id deliberately equals serverPage.id.
        dao.insertBookmark(Bookmark(folder_id = sharedId, folder_name = "Shared", title = "Shared", url = "https://shared.example", sid = sharedPage.id, synced = true),
            Bookmark(id = serverPage.id, folder_id = localId, folder_name = "Local", title = "Local", url = "https://local.example"))

        // setup() takes the activity through create, start and resume, so the sync row is laid out
        // and can take a click.
        val activity = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.layout_sync_bookmark).performClick()
        // bookmarkSyncTime stays 0 until a run ends, so both conditions together wait for a
        // finished sync, not one still in progress.
        waitFor { signIn.bookmarkSyncTime > 0 && !signIn.isSyncing }

        val expected = listOf("https://local.example" to "Local", "https://server.example" to "Server", "https://shared.example" to "Shared")
        val synced = local()
        // Each url ends up in the folder of the same name: the phone-only bookmark is pushed, the
        // server-only one pulled, and the shared one kept once.
        assertEquals(expected, synced.map { it.first to it.second.second })
        // Server ids and folder names match on both sides, so every local row got its server id.
        assertEquals(server(), synced)
        // Root plus three synced folders, with no second copy of Shared.
        assertEquals(listOf("Local", "Root", "Server", "Shared"), dao.loadAllFolders().map { it.name }.sorted())
        assertTrue(dao.loadUnsyncedFolders().isEmpty() && dao.loadUnsyncedBookmarks().isEmpty())
        assertEquals(activity.getString(R.string.sync_bookmarks_time, "just now"),
            activity.findViewById<TextView>(R.id.tv_sync_bookmark_text).text.toString())

        // A second sync finds nothing to do.
        val first = signIn.bookmarkSyncTime
        // Lets the clock move on a few milliseconds so the second run's time can be told apart
        // from the first.
        Thread.sleep(5)
        activity.findViewById<View>(R.id.layout_sync_bookmark).performClick()
        waitFor { signIn.bookmarkSyncTime > first && !signIn.isSyncing }
        assertEquals(synced, local())
        assertEquals(synced, server())
        // Still four folders: the second pass created none.
        assertEquals(4, dao.folderCount())
    }

    @Test
    fun syncOnANewPhonePullsTheServersFoldersAndBookmarks() = runBlocking {
        signIn.signIn(fetch { Retrofiter.api.quickLogin("new-phone-user") }.getOrThrow())
        val folder = fetch { Retrofiter.api.addBookmarkFolder("Reading", 1, "Root") }.getOrThrow()
        fetch { Retrofiter.api.addBookmark("Novel", "https://novel.example", folder.id, "Reading") }.getOrThrow()
        fetch { Retrofiter.api.addBookmark("News", "https://news.example", 1, "Root") }.getOrThrow()
        // The phone holds only the root folder that the app made when it was installed, a day earlier.
        dao.updateFolders(dao.loadAllFolders().onEach { it.update_time -= 86_400 })

        val activity = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.layout_sync_bookmark).performClick()
        waitFor { signIn.bookmarkSyncTime > 0 && !signIn.isSyncing }

        // Both server bookmarks arrive: the one filed under parent 1 lands in the local Root, the
        // other in the pulled Reading folder.
        assertEquals(listOf("https://news.example" to "Root", "https://novel.example" to "Reading"), local().map { it.first to it.second.second })
        assertEquals(server(), local())
        assertEquals(activity.getString(R.string.sync_bookmarks_time, "just now"),
            activity.findViewById<TextView>(R.id.tv_sync_bookmark_text).text.toString())
    }

    @Test
    fun syncWhileSignedOutDoesNothing() = runBlocking {
        dao.insertBookmark(Bookmark(folder_name = "Root", title = "Local", url = "https://local.example"))
        // Called directly rather than from the screen, with no user signed in.
        BookmarkSyncHandler.sync()
        // A fixed pause gives any background work time to start before the state is read.
        Thread.sleep(300)
        waitFor { true }
        // No sync state was ever posted.
        assertNull(signIn.syncStateChanged.value)
        assertEquals(0L, signIn.bookmarkSyncTime)
        // The bookmark inserted above is still unsynced.
        assertEquals(1, dao.loadUnsyncedBookmarks().size)
    }
}
