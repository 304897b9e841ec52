package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.BookmarkFolder

suspend fun BookmarkViewModel.deletesCoroutine() {
    // With everything selected, one delete by folderId replaces walking the list; data itself is
    // not trimmed here.
    if (selectedAll) {
        appDatabase.bookmarkDao().deleteBookmarks(childFolders.map { it.id }.toIntArray())
        appDatabase.bookmarkDao().deletes(folderId)
        if (!isSigned()) return
        fetch { deleteAllInFolderRemote() }
        return
    }
    val b = mutableListOf<Bookmark>()
    val f = mutableListOf<BookmarkFolder>()
    val bkSids = mutableListOf<Int>()
    val fSids = mutableListOf<Int>()

    // Collect the selected entries and drop them from the shown list
    val it = data.iterator()
    while (it.hasNext()) {
        val n = it.next()
        if (n is Bookmark && n.selected) {
            b.add(n)
            bkSids.add(n.sid)
            // Removing through the iterator keeps the ongoing loop over data valid.
            it.remove()
        } else if (n is BookmarkFolder && n.selected) {
            f.add(n)
            fSids.add(n.sid)
            it.remove()
        }
    }
    appDatabase.bookmarkDao().deleteBookmarks(f.map { it.id }.toIntArray())
    appDatabase.bookmarkDao().deletes(f, b)
    if (!isSigned()) return
    fetch { deleteBookmarksRemote(bkSids) }
    fetch { deleteFoldersRemote(fSids) }
}
