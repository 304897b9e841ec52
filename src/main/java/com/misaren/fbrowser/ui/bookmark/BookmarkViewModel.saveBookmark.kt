package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.Bookmark

suspend fun BookmarkViewModel.saveBookmark(bookmark: Bookmark) {
    val insertedIds = appDatabase.bookmarkDao().insertBookmark(bookmark)
    bookmark.id = insertedIds[0].toInt()

    // Inserted after the back and folder entries, ahead of earlier bookmarks, when it is shown here.
    if (bookmark.folder_id == folder.id) data.add(endOfFolders, bookmark)

    // Signed-out users keep the local save and list update, with no server call.
    if (!isSigned()) {
        return
    }

    val parentSid = appDatabase.bookmarkDao().getFolderSid(bookmark.folder_id)

    fetch { createBookmarkRemote(bookmark, parentSid) }.onSuccess {
        // insertedIds[0] is this bookmark's local row, linked to the server id.
        it?.let { bookmarkRemote ->
            appDatabase.bookmarkDao().updateBookmarkSid(insertedIds[0], bookmarkRemote.id)
            bookmark.sid = bookmarkRemote.id
        }
    }
}
