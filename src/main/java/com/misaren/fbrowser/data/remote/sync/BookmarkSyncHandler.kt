/*
 * Two-way merge of bookmark folders and bookmarks between the local database and the server for a
 * signed-in user. sync starts the work on an IO coroutine. syncFolders and then syncBookmarks each
 * fetch the server list and compare it with local unsynced rows. They insert server items missing
 * locally and upload local items the server lacks. Server ids live in sid and local ids in id, so
 * folders must be synced first because bookmark folder ids are resolved through the folder sid
 * lookup. A failed fetch clears the shared isSyncing flag and returns without calling completed.
 */
package com.misaren.fbrowser.data.remote.sync

import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.db.dao.BookmarkDao
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.extension.RemoteFun
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.utils.TimeHelper
import com.tencent.bugly.crashreport.CrashReport
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object BookmarkSyncHandler : RemoteFun {

    /**
     * Does nothing when the user is not signed in or a sync is already flagged as running.
     * Otherwise it launches on GlobalScope, so the work is not bound to any screen's lifecycle.
     */
    fun sync() {
        if (!UserSignInHandler.getInstance().isSigned() || UserSignInHandler.getInstance().isSyncing) {
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            startBookmarkSync()
        }
    }

    /**
     * completed is a suspend callback, so the caller can continue inside the same coroutine. It
     * runs on every path after a successful fetch, and never after a failed one.
     */
    internal suspend fun syncFolders(completed: suspend () -> Unit) {
        //获取服务器文件夹:
        val result = fetch {
            fetchAllBookmarkFolders()
        }
        if (result.isFailure) {
            UserSignInHandler.getInstance().isSyncing = false
            return
        }
        val folders = result.getOrNull()
        //如果服务器和手机都没有文件夹，则跳过同步
        val db = AppDatabase.getInstance().bookmarkDao()
        val unsyncedFolders = db.loadUnsyncedFolders()
        // Neither side has anything to merge.
        if (unsyncedFolders.isNullOrEmpty() && folders.isNullOrEmpty()) {
            completed()
            return
        }
        //如果本机无文件夹，则使用服务器合并
        if (unsyncedFolders.isNullOrEmpty()) {
            val lastUpdateTimeNative = db.selectLastFolderUpdateTime() ?: 0L
            // The last server folder's update_time is taken as the server's latest change. With no
            // local folders the local time is 0, so a server time of 20000 differs by 20000 and
            // the merge proceeds.
            val lastUpdateTimeServer = folders!!.last().update_time
            if (!compareLastUpdateTime(lastUpdateTimeNative, lastUpdateTimeServer)) {
                //两端更新时间相差不大于10000，认为两端无修改，合并完成
                completed()
                return
            }
            //仅有服务器文件夹，将缺失的文件夹添加到本地
            val allFolders = db.loadAllFolders()
            // subtract keeps server folders not equal to any local folder, going by the model's
            // equals, so a folder already stored locally is not inserted again.
            val mergedFoldersFromServer = folders.subtract(allFolders)
            if (mergedFoldersFromServer.isEmpty()) {
                completed()
                return
            }
            val mergedToList = mergedFoldersFromServer.toList()
            // The server id moves into sid and id is reset to 0 for a fresh local row. The real
            // parent is parked in tempParentId and parent_id points at the root, because the
            // parent may be in this same batch and has no local row until after the insert.
            mergedToList.forEach {
                it.sid = it.id
                it.synced = true
                it.id = 0
                it.tempParentId = it.parent_id
                it.parent_id = BookmarkFolder.ROOT_ID
            }
            val ids = db.insertFolders(mergedToList)
            // ids is matched to mergedToList by position. If the counts differ, that match cannot
            // be trusted, so the parent fix-up is skipped and the new folders stay under the root.
            if (ids.size != mergedToList.size) {
                completed()
                return
            }
            // Second pass: every inserted folder now has its sid stored, so a server parent id
            // resolves to a local id even when the parent arrived in this batch.
            mergedToList.forEachIndexed { index, folder ->
                folder.parent_id = selectLocalFolderIdBySid(folder.tempParentId)
                db.updateFolderParentId(ids[index].toInt(), folder.parent_id)
            }
            completed()
            return
        }
        //如果本机有文件夹，但服务器文件夹为空，将手机版文件夹同步到服务器
        if (folders.isNullOrEmpty()) {
            //如果远端文件夹无,则put本机文件夹
            putUnsyncedFoldersToServer(db, unsyncedFolders)
            completed()
            return
        }
        //两端都有文件夹的情况，合并文件夹....
        val mergedFoldersFromServer = folders.subtract(db.loadAllFolders())
        // These are the local unsynced folders that are not among the server folders; they are
        // uploaded after the server-side inserts.
        val serverUnmergedFolders = unsyncedFolders.subtract(folders)
        //将本地没有的服务端文件夹添加到本地
        val mergedToList = mergedFoldersFromServer.toList()
        mergedToList.forEach {
            it.sid = it.id
            it.synced = true
            it.id = 0
            it.tempParentId = it.parent_id
            it.parent_id = BookmarkFolder.ROOT_ID
        }
        val ids = db.insertFolders(mergedToList)

        mergedToList.forEachIndexed { index, bookmarkFolder ->
            bookmarkFolder.parent_id = db.selectLocalFolderIdBySid(bookmarkFolder.tempParentId) ?: BookmarkFolder.ROOT_ID
            db.updateFolderParentId(ids[index].toInt(), bookmarkFolder.parent_id)
        }
        //合并完成后，将服务端缺失的文件夹上传到服务器
        putUnsyncedFoldersToServer(db,serverUnmergedFolders.toList())
        completed()
    }

    /**
     * syncFolders must have run first, since bookmark folder ids are translated through folder
     * sids. The branches mirror syncFolders, but bookmarks have no parent chain, so they are
     * inserted in a single pass.
     */
    internal suspend fun syncBookmarks(completed: () -> Unit) {
        //前提：已完成文件夹同步
        //获取服务器书签:
        val result = fetch {
            fetchAllBookmarks()
        }
        if (result.isFailure) {
            UserSignInHandler.getInstance().isSyncing = false
            return
        }
        val bookmarks = result.getOrNull()
        //如果服务器和手机都没有书签，则跳过同步
        val db = AppDatabase.getInstance().bookmarkDao()
        val unsyncedBookmarks = db.loadUnsyncedBookmarks()
        if (unsyncedBookmarks.isNullOrEmpty() && bookmarks.isNullOrEmpty()) {
            completed()
            return
        }
        //如果本机无书签，则使用服务器合并
        if (unsyncedBookmarks.isNullOrEmpty()) {
            val lastUpdateTimeNative = db.selectLastBookmarkUpdateTime() ?: 0L
            val lastUpdateTimeServer = bookmarks!!.last().update_time
            if (!compareLastUpdateTime(lastUpdateTimeNative, lastUpdateTimeServer)) {
                //两端更新时间相差不大于10000，认为两端无修改，合并完成
                completed()
                return
            }
            //仅有服务器书签，将缺失的书签添加到本地
            val allBookmarks = db.loadAllBookmarks()
            val mergedBookmarksFromServer = bookmarks.subtract(allBookmarks)
            if (mergedBookmarksFromServer.isEmpty()) {
                completed()
                return
            }
            val mergeList = mergedBookmarksFromServer.toList()
            mergeList.forEach {
                it.sid = it.id
                it.synced = true
                it.id = 0
                // Converts the server folder id to the local folder id; an unknown sid puts the
                // bookmark in the root folder.
                it.folder_id = selectLocalFolderIdBySid(it.folder_id)
            }
            db.insertBookmark(*mergeList.toTypedArray())
            completed()
            return
        }
        //如果本机有书签，但服务器书签为空，将手机版书签同步到服务器
        if (bookmarks.isNullOrEmpty()) {
            //如果远端书签无,则put本机书签
            putUnsyncedBookmarksToServer(db,unsyncedBookmarks)
            completed()
            return
        }
        //两端都有书签的情况，合并书签....
        val mergedBookmarksFromServer = bookmarks.subtract(db.loadAllBookmarks())
        val serverUnmergedBookmarks = unsyncedBookmarks.subtract(bookmarks)
        //将本地没有的服务端书签添加到本地
        val mergeList = mergedBookmarksFromServer.toList()
        mergeList.forEach {
            it.sid = it.id
            it.synced = true
            it.id = 0
            it.folder_id = selectLocalFolderIdBySid(it.folder_id)
        }
        db.insertBookmark(*mergeList.toTypedArray())

        //合并完成后，将服务端缺失的书签上传到服务器
        putUnsyncedBookmarksToServer(db,serverUnmergedBookmarks.toList())
        completed()
    }

    /**
     * Mutates the passed folders in place: parent_id becomes the parent's server sid, and add_time
     * is reformatted before serialising to JSON. On success the returned ids are assigned by
     * position, so the reply must follow upload order. A failed or empty reply returns without
     * touching any sid.
     */
    private suspend fun putUnsyncedFoldersToServer(db: BookmarkDao, folders: List<BookmarkFolder>) {
        if (folders.isEmpty()) {
            return
        }
        val syncedMarks = arrayListOf<Int>()
        folders.forEach {
            syncedMarks.add(it.id)
            //转换本地文件夹id到服务器文件夹id
            it.parent_id = db.getFolderSid(it.parent_id).toInt()
            //修改日期格式
            it.add_time = TimeHelper.parseRFC3339TimeString(it.add_time)
        }
        val json = Retrofiter.gson.toJson(folders)
        val putResult = fetch {
            putUnsyncedFoldersResult(json)
        }
        if (!putResult.isSuccess) {
            return
        }
        val intList = putResult.getOrNull() ?: return

        //上传成功后才更新本地sid
        for (i in intList.indices) {
            folders[i].sid = intList[i]
            db.updateFolderSid(folders[i].id.toLong(), intList[i])
        }
    }

    /**
     * Mirrors the folder upload, but converts each bookmark's folder_id to its folder's server
     * sid.
     */
    private suspend fun putUnsyncedBookmarksToServer(db: BookmarkDao, bookmarks: List<Bookmark>) {
        if (bookmarks.isEmpty()) {
            return
        }
        val syncedMarks = arrayListOf<Int>()
        bookmarks.forEach {
            syncedMarks.add(it.id)
            //转换本地文件夹id到服务器文件夹id
            it.folder_id = db.getFolderSid(it.folder_id).toInt()
            //修改日期格式
            it.add_time = TimeHelper.parseRFC3339TimeString(it.add_time)
        }
        val json = Retrofiter.gson.toJson(bookmarks)
        LogHelper.e("sync", "bookmarks=$json")
        val putResult = fetch {
            putUnsyncedBookmarksResult(json)
        }
        if (!putResult.isSuccess) {
            return
        }
        val intList = putResult.getOrNull() ?: return
        //上传成功后才更新本地sid
        for (i in intList.indices) {
            bookmarks[i].sid = intList[i]
            db.updateBookmarkSid(bookmarks[i].id.toLong(), intList[i])
        }
    }

    /**
     * Maps a server folder id to a local folder id, falling back to ROOT_ID. A miss is reported
     * through CrashReport with folder and bookmark counts, and reported again when the root row is
     * absent.
     */
    private suspend fun selectLocalFolderIdBySid(sid: Int): Int {
        val db = AppDatabase.getInstance().bookmarkDao()
        val folderId = db.selectLocalFolderIdBySid(sid)
        if (folderId == null) {
            //本来不应该为空，如果为空则提交至Bugly
            val folderSize = db.folderCount()
            val bookmarkSize = db.bookmarkCount()
            CrashReport.postCatchedException(NullPointerException(
                "selectLocalFolderIdBySid return null, Sid=$sid, folderCount=$folderSize, bookCount=$bookmarkSize"))
            if(db.rootFolderExist()<1){
                CrashReport.postCatchedException(NullPointerException(
                    "RootFolder Not Exist, Sid=$sid, folderCount=$folderSize, bookCount=$bookmarkSize"))
            }
            //如果文件夹计数是0，则生成根文件夹
            if(folderSize == 0){
                db.deleteRootFolder()
                val nowString = TimeHelper.getNowString()
                val now = System.currentTimeMillis() / 1000
                val rootFolder = BookmarkFolder(BookmarkFolder.ROOT_ID, BookmarkFolder.ROOT_NAME, BookmarkFolder.ROOT_ID, "ROOT", nowString,
                    0, 1, true, now)
                db.insertFolder(rootFolder)
            }
        }
        return folderId ?: BookmarkFolder.ROOT_ID
    }

    /**
     * 比较时间差异
     * @param localTime Long
     * @param remoteTime Long
     * @return Boolean true: 需要合并, false：无需合并
     */
    private fun compareLastUpdateTime(localTime: Long, remoteTime: Long): Boolean {
        // Applies to update_time values in whatever unit they hold. For example, 50000 against
        // 45000 differs by 5000, giving false and no merge, while 50000 against 30000 gives true.
        return abs(localTime - remoteTime) > 10000
    }

    /**
     * Same test for add_time strings, with a 30000 threshold on Date.time, which is in
     * milliseconds (30 seconds).
     */
    private fun compareLastAddTime(localTime: String, remoteTime: String): Boolean {
        val localData = parseToDate(localTime)
        val remoteData = parseToDate(remoteTime)
        return abs(localData.time - remoteData.time) > 30000
    }

    private fun parseToDate(t: String): Date {
        // A string containing a T is parsed as an ISO date-time; any other string goes through
        // string2Date.
        return if (t.contains("T")) {
            TimeHelper.parseISODateTime(t)
        } else {
            TimeHelper.string2Date(t)
        }
    }

}
