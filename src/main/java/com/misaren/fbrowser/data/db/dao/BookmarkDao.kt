/*
 * Room DAO for bookmarks and their folders, stored in the Bookmark and bookmark_folder tables and
 * linked through each bookmark's folder_id and each folder's parent_id. Rows carry a local id, a
 * server sid and a synced flag: the unsynced queries find rows to upload, and the sid updates
 * store the server id and set synced = 1 in one statement. The concrete methods at the end run
 * several statements one after another to build or delete a folder together with its contents.
 */
package com.misaren.fbrowser.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder

@Dao
abstract class BookmarkDao {
    /**
     * LIMIT start, size is SQLite's offset-then-count form: start 20 with size 10 returns the 21st
     * to 30th rows. There is no ORDER BY, so page order is not fixed.
     */
    @Query("SELECT * FROM Bookmark LIMIT :start, :size")
    abstract suspend fun loadBookmarks(start: Int, size: Int): List<Bookmark>

    /**
     * Pages only the bookmarks held directly in one folder.
     */
    @Query("SELECT * FROM Bookmark WHERE folder_id = :folderId LIMIT :start, :size")
    abstract suspend fun loadBookmarks(folderId: Int, start: Int, size: Int): List<Bookmark>

    /**
     * key goes to LIKE unchanged, so callers must add % wildcards for a substring match on
     * title or url.
     */
    @Query("SELECT * FROM Bookmark WHERE title LIKE :key OR url LIKE :key LIMIT :start,:size")
    abstract suspend fun queryBookmarks(key: String, start: Int, size: Int): List<Bookmark>

    /**
     * synced = 0 marks a row not yet uploaded; storing its server sid sets it.
     */
    @Query("SELECT * FROM Bookmark WHERE synced = 0")
    abstract suspend fun loadUnsyncedBookmarks() : List<Bookmark>

    /**
     * Returns null when no bookmark has that url; if several match, one is picked arbitrarily.
     */
    @Query("SELECT * FROM Bookmark WHERE url = :url LIMIT 1")
    abstract suspend fun loadBookmark(url: String) : Bookmark?

    @Query("SELECT * FROM Bookmark")
    abstract suspend fun loadAllBookmarks() : List<Bookmark>

    /**
     * id is the local row id and sid the server's. Writing both values in one statement keeps
     * synced from being set without a stored sid.
     */
    @Query("UPDATE Bookmark SET sid = :sid, synced = 1 WHERE id = :id")
    abstract suspend fun updateBookmarkSid(id: Long, sid: Int)

    @Query("DELETE FROM Bookmark WHERE url = :url")
    abstract suspend fun deleteBookmark(url: String)

    /**
     * Returns a count rather than a Boolean, so callers test for > 0. The same name may exist
     * under different parents.
     */
    @Query("SELECT COUNT(id) FROM bookmark_folder WHERE name = :name AND parent_id = :parentId")
    abstract suspend fun folderExist(name: String, parentId: Int) : Int

    @Query("SELECT COUNT(id) FROM bookmark_folder")
    abstract suspend fun folderCount() : Int

    @Query("SELECT COUNT(id) FROM Bookmark")
    abstract suspend fun bookmarkCount() : Int

    @Query("SELECT COUNT(id) FROM Bookmark WHERE url = :url")
    abstract suspend fun urlExist(url: String) : Int

    /**
     * With REPLACE, a row that conflicts on a key is deleted and the new one inserted. The
     * returned row ids follow the order of the arguments.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertBookmark(vararg bookmark: Bookmark): Array<Long>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun updateBookmark(bookmark: Bookmark)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun updateBookmarks(bookmarks: List<Bookmark>)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun updateFolder(folder: BookmarkFolder)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun updateFolders(folders: List<BookmarkFolder>)

    /**
     * Deletes by each entity's primary key, whatever its other fields hold.
     */
    @Delete
    abstract suspend fun deleteBookmark(vararg bookmark: Bookmark)

    @Delete
    abstract suspend fun deleteFolders(folders: Array<BookmarkFolder>)

    /**
     * Removes only the folder row; its bookmarks and child folders stay.
     */
    @Query("DELETE FROM bookmark_folder WHERE id = :id")
    abstract suspend fun deleteFolder(id: Int)

    /**
     * Clears the bookmarks directly inside folderId; subfolders and the folder itself are kept.
     */
    @Query("DELETE FROM Bookmark WHERE folder_id = :folderId")
    abstract suspend fun deleteBookmark(folderId: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertFolder(folder: BookmarkFolder) : Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertFolders(folders: List<BookmarkFolder>): Array<Long>

    /**
     * An empty ids array deletes nothing.
     */
    @Query("DELETE FROM bookmark_folder WHERE id IN (:ids)")
    abstract suspend fun deleteFolders(ids: IntArray)

    /**
     * Clears every bookmark; folders are kept.
     */
    @Query("DELETE FROM Bookmark")
    abstract suspend fun deleteBookmark()

    @Query("DELETE FROM bookmark_folder WHERE parent_id = :parentId")
    abstract suspend fun deleteChildFolders(parentId: Int)

    @Query("DELETE FROM Bookmark WHERE folder_id IN (:folderIds)")
    abstract suspend fun deleteBookmarks(folderIds: IntArray)

    /**
     * Moves a folder under a new parent without touching its bookmarks.
     */
    @Query("UPDATE bookmark_folder SET parent_id = :parentId WHERE id = :id")
    abstract suspend fun updateFolderParentId(id: Int, parentId: Int)

    /**
     * Returns direct children only; deeper levels need further calls.
     */
    @Query("SELECT * FROM bookmark_folder WHERE parent_id = :parentId")
    abstract suspend fun loadFolders(parentId: Int) : List<BookmarkFolder>

    @Query("SELECT * FROM bookmark_folder")
    abstract suspend fun loadAllFolders() : List<BookmarkFolder>

    @Query("SELECT * FROM bookmark_folder WHERE synced = 0")
    abstract suspend fun loadUnsyncedFolders() : List<BookmarkFolder>

    /**
     * Maps a server sid to the local id, and returns null when no folder has that sid.
     */
    @Query("SELECT id FROM bookmark_folder WHERE sid = :sid limit 1")
    abstract suspend fun selectLocalFolderIdBySid(sid: Int) : Int?

    @Query("SELECT id FROM bookmark_folder WHERE id = 1 limit 1")
    abstract suspend fun rootFolderExist() : Int

    @Query("UPDATE bookmark_folder SET sid = :sid, synced = 1 WHERE id = :id")
    abstract suspend fun updateFolderSid(id: Long, sid: Int)

    /**
     * MAX over an empty table yields NULL, hence the nullable Long.
     */
    @Query("SELECT MAX(update_time) FROM bookmark_folder")
    abstract suspend fun selectLastFolderUpdateTime() : Long?

    @Query("SELECT MAX(update_time) FROM Bookmark")
    abstract suspend fun selectLastBookmarkUpdateTime() : Long?

    @Query("SELECT MAX(add_time) FROM bookmark_folder")
    abstract suspend fun selectLastFolderAddTime() : String?

    @Query("SELECT MAX(add_time) FROM Bookmark")
    abstract suspend fun selectLastBookmarkAddTime() : String?

    @Query("DELETE FROM bookmark_folder WHERE parent_id = :parentId AND name = :name")
    abstract suspend fun deleteFolder(parentId: Int, name: String)

    /**
     * Marks a folder synced; its server id (sid) stays.
     */
    @Query("UPDATE bookmark_folder SET synced = 1 WHERE id = :id")
    abstract suspend fun updateFolderSynced(id: Int)

    /**
     * Sets synced without changing sid.
     */
    @Query("UPDATE Bookmark SET synced = 1 WHERE id = :id")
    abstract suspend fun updateBookmarkSynced(id: Int)

    @Query("SELECT sid FROM bookmark_folder WHERE id = :id limit 1")
    abstract suspend fun getFolderSid(id: Int) : Int

    /**
     * The bookmark takes folder.id as held by the object, and the row id returned by insertFolder
     * is not used, so the folder must carry its id before this call.
     */
    suspend fun insertBookmark(folder: BookmarkFolder, bookmark: Bookmark) {
        insertFolder(folder)
        bookmark.folder_id = folder.id
        insertBookmark(bookmark)
    }

    /**
     * Bookmarks go first, then the folder row; child folders and their bookmarks are not touched.
     */
    suspend fun deleteFolder(folder: BookmarkFolder) {
        deleteBookmark(folder.id)
        deleteFolders(arrayOf(folder))
    }

    /**
     * Folders are deleted by id and bookmarks by primary key. Bookmarks inside those folders are
     * only removed when they are also in the bookmarks list.
     */
    suspend fun deletes(folders: List<BookmarkFolder>, bookmarks: List<Bookmark>) {
        deleteFolders(folders.map { it.id }.toIntArray())
        deleteBookmark(*bookmarks.toTypedArray())
    }

    /**
     * Empties one level below folderId: its direct child folders and the bookmarks inside it. The
     * folder itself and anything under the child folders remain.
     */
    suspend fun deletes(folderId: Int) {
        deleteChildFolders(folderId)
        deleteBookmark(folderId)
    }

    /**
     * Resolves to deleteFolder(parentId, name), so it deletes folders whose parent_id equals
     * ROOT_ID and whose name equals ROOT_NAME.
     */
    suspend fun deleteRootFolder() {
        deleteFolder(BookmarkFolder.ROOT_ID, BookmarkFolder.ROOT_NAME)
    }
}
