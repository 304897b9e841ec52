/*
 * Second sync stage: syncs bookmarks, handing markBookmarkSyncDone to BookmarkSyncHandler as the
 * completion callback.
 */
package com.misaren.fbrowser.data.remote.sync

internal suspend fun syncBookmarksAfterFolders() {
    BookmarkSyncHandler.syncBookmarks {
        markBookmarkSyncDone()
    }
}
