/*
 * Writes a version-1 fbrowser.db by hand and lets AppDatabase open it, so Room has to carry the
 * file through the app's migrations to the current schema. The test first throws away the database
 * the app opened at start. It then creates the version-1 tables with raw SQL, adds one bookmark
 * row, sets the version to 1 and closes the raw handle. Finally it checks through the DAOs that
 * the bookmark survived and that the book chapter table, which none of those statements creates,
 * accepts a row.
 */
package com.misaren.fbrowser.data

import android.database.sqlite.SQLiteDatabase
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.data.model.book.BookChapter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @After
    fun tearDown() = resetSingletons()

    /** A version-1 database (the tables that no migration creates) keeps its rows through 1→4. */
    @Test
    fun version1DatabaseOpensAfterMigrations() = runBlocking {
        // The app's start (DownloadManager's first page) has opened a new database: close and delete it first.
        AppDatabase.getInstance().downloadItemDao().load(0, 1)
        // resetSingletons closes and forgets the open instance before the file is deleted, so the
        // next getInstance opens the file written below.
        resetSingletons()
        RuntimeEnvironment.getApplication().deleteDatabase("fbrowser.db")
        // mkdirs ensures the databases folder exists before SQLite creates the file at the path
        // Room will open.
        val file = RuntimeEnvironment.getApplication().getDatabasePath("fbrowser.db").apply { parentFile?.mkdirs() }
        // use closes this raw handle before AppDatabase opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            listOf(
                "CREATE TABLE `BrowsingHistory` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT NOT NULL, `url` TEXT NOT NULL, `time` INTEGER NOT NULL)",
                "CREATE TABLE `bookmark` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `folder_id` INTEGER NOT NULL, `folder_name` TEXT NOT NULL, `title` TEXT NOT NULL, `url` TEXT NOT NULL, `add_time` TEXT NOT NULL, `update_time` INTEGER NOT NULL, `sort` INTEGER NOT NULL, `sid` INTEGER NOT NULL, `synced` INTEGER NOT NULL)",
                "CREATE TABLE `bookmark_folder` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `parent_id` INTEGER NOT NULL, `parent_name` TEXT, `add_time` TEXT NOT NULL, `sort` INTEGER NOT NULL, `sid` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `update_time` INTEGER NOT NULL)",
                "CREATE TABLE `search_engine` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `pinyin` TEXT NOT NULL, `url` TEXT NOT NULL)",
                "CREATE TABLE `host_permissions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host` TEXT NOT NULL, `title` TEXT, `permission` TEXT NOT NULL, `grant` INTEGER NOT NULL)",
                "CREATE TABLE `search_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `text` TEXT NOT NULL, `ymd` INTEGER NOT NULL)",
                "CREATE TABLE `home_quick` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `icon_url` TEXT NOT NULL, `create_time` TEXT NOT NULL)",
                "INSERT INTO bookmark VALUES (5, 1, 'Root', 'Kept', 'https://kept.example', '2020-01-01 00:00:00', 0, 0, -1, 0)",
            ).forEach(old::execSQL)
            // This sets SQLite's user_version, which Room compares with its own schema version to
            // decide which migrations to run, here from 1 upward.
            old.version = 1
        }
        val db = AppDatabase.getInstance()
        // The hand-written row, with id 5 and sid -1, must come through the migrations intact.
        assertEquals(listOf("Kept"), db.bookmarkDao().loadAllBookmarks().map { it.title })
        db.bookDao().collectChapter(BookChapter(book_name = "Novel", cover = null, title = "One", url = "u", read_time = "t"))
        // A count of 1 shows that the chapter table exists after opening and works.
        assertEquals(1, db.bookDao().count())
    }
}
