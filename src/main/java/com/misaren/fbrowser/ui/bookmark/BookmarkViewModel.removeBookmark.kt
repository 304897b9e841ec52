/*
 * Deletes the bookmark locally, then also on the server when signed in.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.Bookmark

suspend fun BookmarkViewModel.removeBookmark(bookmark: Bookmark) {
    appDatabase.bookmarkDao().deleteBookmark(bookmark)

    if (isSigned()) {
        fetch { deleteBookmarkRemote(bookmark) }
    }
}
