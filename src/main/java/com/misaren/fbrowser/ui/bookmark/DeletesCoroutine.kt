/*
 * Deletes the selected entries locally and, when signed in, on the server. With selectedAll it
 * deletes by childFolders ids and folderId, then makes one remote call. Otherwise it pulls each
 * selected Bookmark or BookmarkFolder out of data and keeps each one's sid for two remote batch
 * calls.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder

suspend fun BookmarkViewModel.deletesCoroutine() {
    if (selectedAll) {
        appDatabase.bookmarkDao().deleteBookmarks(childFolders.map { it.id }.toIntArray())
        appDatabase.bookmarkDao().deletes(folderId)
        if (!isSigned()) return
        fetch { deleteAllInFolderRemote() }
        return
    }
    val bookmarks = mutableListOf<Bookmark>()
    val folders = mutableListOf<BookmarkFolder>()
    val bkSids = mutableListOf<Int>()
    val fSids = mutableListOf<Int>()

    // Collect the selected entries and drop them from the shown list
    val iterator = data.iterator()
    while (iterator.hasNext()) {
        val item = iterator.next()
        if (item is Bookmark && item.selected) {
            bookmarks.add(item)
            bkSids.add(item.sid)
            iterator.remove()
        } else if (item is BookmarkFolder && item.selected) {
            folders.add(item)
            fSids.add(item.sid)
            iterator.remove()
        }
    }
    // The local deletes run before the sign-in check, so they happen even when signed out.
    appDatabase.bookmarkDao().deleteBookmarks(folders.map { it.id }.toIntArray())
    appDatabase.bookmarkDao().deletes(folders, bookmarks)
    if (!isSigned()) return
    // The remote calls use the sid values gathered above, not the local id.
    fetch { deleteBookmarksRemote(bkSids) }
    fetch { deleteFoldersRemote(fSids) }
}
