/*
 * Defines the Room database for history, bookmarks and folders, search data, per-host settings,
 * video and book records and downloads, and shares one lazily built instance. getInstance builds
 * it under double-checked locking. Older files are upgraded through three chained migrations, and
 * Room drops and recreates the tables when no migration path exists. Whenever tables are created
 * from scratch, the callback inserts the root bookmark folder.
 */
package com.misaren.fbrowser.data.db

import android.annotation.SuppressLint
import android.database.sqlite.SQLiteConstraintException
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.misaren.fbrowser.data.db.dao.BookDao
import com.misaren.fbrowser.data.db.dao.BookmarkDao
import com.misaren.fbrowser.data.db.dao.HistoryDao
import com.misaren.fbrowser.data.db.dao.HomeQuickDao
import com.misaren.fbrowser.data.db.dao.HostFormDataDao
import com.misaren.fbrowser.data.db.dao.HostOpenSchemePromptDao
import com.misaren.fbrowser.data.db.dao.HostPermissionsDao
import com.misaren.fbrowser.data.db.dao.SearchEngineDao
import com.misaren.fbrowser.data.db.dao.SearchHistoryDao
import com.misaren.fbrowser.data.db.dao.ShortVideoDao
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
import com.misaren.fbrowser.download.DownloadItemDao
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.LogHelper
import com.tencent.bugly.crashreport.CrashReport

/**
 * Raising version needs a matching Migration added below. Otherwise the destructive fallback
 * erases all user data on upgrade.
 */
@Database(
    entities = [
        BrowsingHistory::class,
        Bookmark::class,
        BookmarkFolder::class,
        SearchEngine::class,
        HostPermissions::class,
        SearchHistory::class,
        HomeQuick::class,
        ShortVideoPlayRecord::class,
        BookChapter::class,
        HostFormData::class,
        HostOpenSchemePrompt::class,
        DownloadItem::class
    ],
    version = 4,
    exportSchema = true
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Version 2 adds the download and scheme-prompt tables. This SQL must match the
         * DownloadItem and HostOpenSchemePrompt entities, or Room's post-migration validation
         * throws.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `download_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `fileName` TEXT NOT NULL, `uri` TEXT NOT NULL, `mimeType` TEXT, `total_length` INTEGER NOT NULL, `createTime` INTEGER NOT NULL)")
                database.execSQL("CREATE TABLE IF NOT EXISTS `host_open_scheme_prompt` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host` TEXT NOT NULL, `title` TEXT, `scheme` TEXT, `prompt` INTEGER NOT NULL)")
                // The unique index keeps at most one prompt row for each host and scheme pair.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_host_open_scheme_prompt_host_scheme` ON `host_open_scheme_prompt` (`host`, `scheme`)")
            }
        }

        /**
         * Version 3 adds the short-video, book-chapter and per-host form-data tables.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `short_video_play_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `svid` INTEGER NOT NULL, `title` TEXT NOT NULL, `url` TEXT NOT NULL, `cover` TEXT, `create_time` TEXT, `ymd` INTEGER NOT NULL)")
                database.execSQL("CREATE TABLE IF NOT EXISTS `book_chapters` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `book_name` TEXT NOT NULL, `cover` TEXT, `title` TEXT NOT NULL, `url` TEXT NOT NULL, `read_time` TEXT NOT NULL)")
                database.execSQL("CREATE TABLE IF NOT EXISTS `host_form_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `host` TEXT NOT NULL, `data` TEXT NOT NULL)")
                // The unique index allows one form-data row per host.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_host_form_data_host` ON `host_form_data` (`host`)")
            }
        }

        /**
         * Version 4 only adds an index on bookmark.folder_id and changes no rows.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_bookmark_folder_id` ON `bookmark` (`folder_id`)")
            }
        }

        /**
         * The outer check skips the lock once the database is built. The inner check stops two
         * threads that both saw null from building two databases.
         */
        fun getInstance(): AppDatabase = INSTANCE ?: synchronized(AppDatabase::class.java) {
            INSTANCE ?: buildDatabase().also { INSTANCE = it }
        }

        /**
         * Room chains the migrations, so a version 1 file runs 1→2, 2→3 and 3→4 in order.
         */
        private fun buildDatabase(): AppDatabase {
            return Room.databaseBuilder(
                ContextHolder.context,
                AppDatabase::class.java,
                "fbrowser.db"
            )
                .addCallback(object : RoomDatabase.Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        insertRootFolder(db)
                    }

                    // A destructive migration drops every table, so the root folder must be
                    // inserted again, as on first creation.
                    override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                        insertRootFolder(db)
                    }
                })
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .fallbackToDestructiveMigration()
                .build()
        }

        /**
         * A constraint violation, such as a duplicate key, is logged and reported to Bugly and
         * does not abort database setup.
         */
        @SuppressLint("RestrictedApi")
        private fun insertRootFolder(db: SupportSQLiteDatabase) {
            try {
                db.execSQL(BookmarkFolder.getInsertRootFolderSql())
            } catch (e: SQLiteConstraintException) {
                LogHelper.e("AppDatabase", e)
                CrashReport.postCatchedException(e)
            }
        }
    }

    abstract fun bookDao(): BookDao

    abstract fun homeQuickDao(): HomeQuickDao

    abstract fun historyDao(): HistoryDao

    abstract fun bookmarkDao(): BookmarkDao

    abstract fun searchEngineDao(): SearchEngineDao

    abstract fun hostPermissionsDao(): HostPermissionsDao

    abstract fun searchHistoryDao(): SearchHistoryDao

    abstract fun shortVideoDao(): ShortVideoDao

    abstract fun hostFormData(): HostFormDataDao

    abstract fun hostOpenSchemePromptDao(): HostOpenSchemePromptDao

    abstract fun downloadItemDao(): DownloadItemDao
}
