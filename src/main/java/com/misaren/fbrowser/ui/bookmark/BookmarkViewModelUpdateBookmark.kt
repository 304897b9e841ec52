/*
 * Saves an edited bookmark locally, then uploads it when signed in.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.Bookmark

suspend fun BookmarkViewModel.updateBookmarkCoroutine(bookmark: Bookmark) {
    // Cleared before the local save, so a skipped or failed upload leaves the row unsynced.
    bookmark.synced = false
    appDatabase.bookmarkDao().updateBookmark(bookmark)
    if (!isSigned()) return
    val folderSid = appDatabase.bookmarkDao().getFolderSid(bookmark.folder_id)
    val res = fetch {
        updateBookmarkRemote(bookmark, folderSid)
    }.isSuccess
    if (res) {
        bookmark.synced = true
        appDatabase.bookmarkDao().updateBookmarkSynced(bookmark.id)
    }
}
