/*
 * Runs every DAO of AppDatabase.getInstance() against the database as the app builds it, asserting
 * the order, paging, replace and delete rules the app relies on. Each test body runs in
 * runBlocking so that suspend DAO calls can be made directly. tearDown resets the singletons, so
 * each test begins on a fresh database that holds only the seeded root folder. The db getter asks
 * for the instance on every use instead of keeping one, because resetSingletons closes and forgets
 * it.
 */
package com.misaren.fbrowser.data

import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder
import com.misaren.fbrowser.data.model.BrowsingHistory
import com.misaren.fbrowser.data.model.HomeQuick
import com.misaren.fbrowser.data.model.HostFormData
import com.misaren.fbrowser.data.model.HostOpenSchemePrompt
import com.misaren.fbrowser.data.model.HostPermissions
import com.misaren.fbrowser.data.model.SearchEngine
import com.misaren.fbrowser.data.model.SearchHistory
import com.misaren.fbrowser.data.model.ShortVideoPlayRecord
import com.misaren.fbrowser.data.model.book.BookChapter
import com.misaren.fbrowser.download.DownloadItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data jobs through AppDatabase as the app builds it (fbrowser.db, root folder seeded). */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @After
    fun tearDown() = resetSingletons()

    private val db get() = AppDatabase.getInstance()

    @Test
    fun bookmarksAndFolders() = runBlocking {
        val dao = db.bookmarkDao()
        // A new database holds the root folder and nothing else.
        assertEquals(listOf(BookmarkFolder.ROOT_ID), dao.loadAllFolders().map { it.id })
        val work = BookmarkFolder(name = "Work", parent_name = BookmarkFolder.ROOT_NAME)
        // insertFolder returns the new row id as a Long; storing it in work.id lets the bookmarks
        // below point at this folder.
        work.id = dao.insertFolder(work).toInt()
        dao.insertBookmark(Bookmark(folder_name = "Root", title = "Kotlin docs", url = "https://kotlinlang.org"),
            Bookmark(folder_id = work.id, folder_name = "Work", title = "Tracker", url = "https://tracker.example"),
            Bookmark(folder_id = work.id, folder_name = "Work", title = "Wiki", url = "https://wiki.example"))
        // The last two arguments act as offset and limit: offset 0 gives both Work bookmarks in
        // insertion order, and offset 1 skips Tracker and leaves only Wiki.
        assertEquals(listOf("Tracker", "Wiki"), dao.loadBookmarks(work.id, 0, 10).map { it.title })
        assertEquals(listOf("Wiki"), dao.loadBookmarks(work.id, 1, 10).map { it.title })
        // The %-wrapped pattern finds only the bookmark that contains "kotlin"; the other two have
        // no such text.
        assertEquals(listOf("Kotlin docs"), dao.queryBookmarks("%kotlin%", 0, 10).map { it.title })
        // Moving: the bookmark now lives in the root folder.
        val wiki = dao.loadBookmark("https://wiki.example")!!.apply { folder_id = BookmarkFolder.ROOT_ID }
        dao.updateBookmark(wiki)
        // After the update, the root folder lists both of its bookmarks, the older one first.
        assertEquals(listOf("Kotlin docs", "Wiki"), dao.loadBookmarks(BookmarkFolder.ROOT_ID, 0, 10).map { it.title })
        // A folder is deleted with its bookmarks.
        dao.deleteFolder(work)
        // urlExist returns a count, and 0 shows that Tracker went along with its folder.
        assertEquals(0, dao.urlExist("https://tracker.example"))
        assertEquals(listOf(BookmarkFolder.ROOT_ID), dao.loadAllFolders().map { it.id })
        // Two bookmarks are left, Kotlin docs and Wiki, both now in the root folder.
        assertEquals(2, dao.bookmarkCount())
        assertEquals(2, dao.loadUnsyncedBookmarks().size)
        dao.updateBookmarkSid(wiki.id.toLong(), 42)
        // Giving Wiki a sid of 42 takes it off the unsynced list and leaves Kotlin docs alone.
        assertEquals(listOf("Kotlin docs"), dao.loadUnsyncedBookmarks().map { it.title })
        // No folder has sid 99, so the lookup returns null instead of throwing.
        assertEquals(null, dao.selectLocalFolderIdBySid(99))
    }

    @Test
    fun browsingHistory() = runBlocking {
        val dao = db.historyDao()
        dao.insertHistory(arrayOf(BrowsingHistory(title = "A", url = "https://a.example"), BrowsingHistory(title = "B", url = "https://b.example")))
        assertEquals("B", dao.queryHistoryByUrl("https://b.example")?.title)
        // Only A's URL contains "a.ex".
        assertEquals(listOf("A"), dao.queryHistories("%a.ex%", 0, 10).map { it.title })
        // The one-row first page holds A, and deleting it leaves only B.
        dao.deleteHistory(*dao.loadHistories(0, 1).toTypedArray())
        assertEquals(listOf("B"), dao.loadHistories(0, 10).map { it.title })
        // Called with no arguments, delete empties the whole table.
        dao.delete()
        assertTrue(dao.loadHistories(0, 10).isEmpty())
    }

    @Test
    fun homeQuickRefreshReplacesAll() = runBlocking {
        val dao = db.homeQuickDao()
        dao.refresh(listOf(HomeQuick(0, "Old", "https://old.example", "", "2021-01-01 00:00:00")))
        dao.refresh(listOf(HomeQuick(0, "News", "https://news.example", "", "2021-01-02 00:00:00"),
            HomeQuick(0, "Mail", "https://mail.example", "", "2021-01-02 00:00:00")))
        // The second refresh replaces the whole list: Old is gone and the two new links keep the
        // order they were given.
        assertEquals(listOf("News", "Mail"), dao.loadQuick().map { it.name })
        assertEquals(0, dao.exist("https://old.example"))
        // deleteByUrl returns the number of rows removed, 1 here.
        assertEquals(1, dao.deleteByUrl("https://mail.example"))
    }

    @Test
    fun searchEnginesAndHistory() = runBlocking {
        val engines = db.searchEngineDao()
        engines.insert(listOf(SearchEngine(7, "Bing", "bing", "https://bing.example/?q="), SearchEngine(7, "Sogou", "sogou", "https://sogou.example/?q=")))
        val loaded = engines.loadSearchEngines()
        assertEquals(listOf("Bing", "Sogou"), loaded.map { it.name })
        engines.updateEngine(loaded[1].id, "https://sogou.example/web?q=")
        // Reading back at index 1 shows that the update changed only the URL and kept the engines'
        // order.
        assertEquals("https://sogou.example/web?q=", engines.loadSearchEngines()[1].url)

        val history = db.searchHistoryDao()
        history.insertHistory(SearchHistory(text = "old", ymd = 20210101))
        history.insertHistory(SearchHistory(text = "kotlin", ymd = 20210105))
        history.insertHistory(SearchHistory(text = "room", ymd = 20210105))
        // With a limit of 2 the newest entries come back, newest first, and "old" falls past the
        // limit.
        assertEquals(listOf("room", "kotlin"), history.loadTextHistory(2).map { it.text })
        // With bounds 20210105 and 20201231, only the 20210101 entry comes back; both 20210105
        // entries are left out, so the upper bound is exclusive.
        assertEquals(listOf("old"), history.loadTextHistory(20210105, 20201231, 10).map { it.text })
        history.deleteText("room")
        // Once "room" is deleted, the rest come back newest first.
        assertEquals(listOf("kotlin", "old"), history.loadTextHistory(10).map { it.text })
    }

    @Test
    fun hostPermissionsPromptsAndFormData() = runBlocking {
        val permissions = db.hostPermissionsDao()
        permissions.insert(HostPermissions(0, "maps.example", "Maps", "geolocation", true),
            HostPermissions(0, "maps.example", "Maps", "microphone", false), HostPermissions(0, "chat.example", null, "camera", true))
        // Each host appears once, in insertion order, although maps.example has two rows.
        assertEquals(listOf("maps.example", "chat.example"), permissions.loadHosts(0, 10))
        val mic = permissions.load("maps.example", "microphone")!!
        // copy keeps the row's id, so update rewrites the existing microphone row instead of
        // adding one.
        permissions.update(mic.copy(grant = true))
        assertTrue(permissions.load("maps.example", "microphone")!!.grant)
        permissions.deleteHost("maps.example")
        // Deleting maps.example removes both of its rows and leaves chat.example's camera row.
        assertEquals(1, permissions.load(0, 10).size)

        val prompts = db.hostOpenSchemePromptDao()
        prompts.insert(HostOpenSchemePrompt(host = "shop.example", title = "Shop", scheme = "shopapp", prompt = true))
        prompts.insert(HostOpenSchemePrompt(host = "shop.example", title = "Shop", scheme = "shopapp", prompt = false))
        // The second insert for the same host and scheme replaces the first: the flag reads back
        // false and the count below is 1.
        assertEquals(false, prompts.load("shop.example", "shopapp")?.prompt)
        assertEquals(1, prompts.load(0, 10).size)

        val forms = db.hostFormData()
        forms.insert(HostFormData(0, "login.example", "encrypted-1"))
        forms.insert(HostFormData(0, "login.example", "encrypted-2"))
        // Both reads run inside withContext(Dispatchers.IO), off the test's thread; the later form
        // data for login.example is the one read back, and an unknown host gives null.
        withContext(Dispatchers.IO) {
            assertEquals("encrypted-2", forms.load("login.example")?.data)
            assertNull(forms.load("other.example"))
        }
    }

    @Test
    fun playRecordsChaptersAndDownloads() = runBlocking {
        val videos = db.shortVideoDao()
        videos.insertPlayRecord(ShortVideoPlayRecord(0, 1, "First", "https://v.example/1", null, "2021-01-01 10:00:00"))
        videos.insertPlayRecord(ShortVideoPlayRecord(0, 2, "Second", "https://v.example/2", null, "2021-01-02 10:00:00"))
        // Second, which has the later time, is listed first.
        assertEquals(listOf("Second", "First"), videos.loadPlayRecords(0, 10).map { it.title })
        // Only the record that matches both the 2 and its time string is removed.
        videos.delete(2, "2021-01-02 10:00:00")
        assertEquals(listOf("First"), videos.loadPlayRecords(0, 10).map { it.title })

        val books = db.bookDao()
        books.collectChapter(BookChapter(book_name = "Novel", cover = null, title = "Chapter 1", url = "https://n.example/1", read_time = "2021-01-01"))
        books.collectChapter(BookChapter(book_name = "Novel", cover = null, title = "Chapter 2", url = "https://n.example/2", read_time = "2021-01-02"))
        // existBook counts the book's chapters, 2 for the two collected.
        assertEquals(2, books.existBook("Novel"))
        books.deleteBook("Novel")
        assertEquals(0, books.count())

        val downloads = db.downloadItemDao()
        (1..12).forEach { downloads.insert(DownloadItem(url = "http://files.example/$it", fileName = "f$it", uri = "", mimeType = null, totalLength = 0, createTime = it.toLong())) }
        // createTime runs from 1 to 12, and the list is ordered newest first: the page at offset 0
        // with limit 10 holds f12 down to f3.
        assertEquals((12 downTo 3).map { "f$it" }, downloads.load(0, 10).map { it.fileName })
        // Offset 10 leaves the last two, f2 and f1.
        assertEquals(listOf("f2", "f1"), downloads.load(10, 10).map { it.fileName })
    }
}
