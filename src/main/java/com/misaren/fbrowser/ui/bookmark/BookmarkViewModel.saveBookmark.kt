package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.Bookmark

suspend fun BookmarkViewModel.saveBookmark(bookmark: Bookmark) {
    val insertedIds = appDatabase.bookmarkDao().insertBookmark(bookmark)

    // Inserted at childFolders.size, after the folder entries and ahead of earlier bookmarks.
    data.add(childFolders.size, bookmark)

    // Signed-out users keep the local save and list update, with no server call.
    if (!isSigned) {
        return
    }

    val parentSid = appDatabase.bookmarkDao().getFolderSid(bookmark.folder_id)

    fetch { createBookmarkRemote(bookmark, parentSid) }.onSuccess {
        // insertedIds[0] is this bookmark's local row, linked to the server id.
        it?.let { bookmarkRemote ->
            appDatabase.bookmarkDao().updateBookmarkSid(insertedIds[0], bookmarkRemote.id)
        }
    }
}
