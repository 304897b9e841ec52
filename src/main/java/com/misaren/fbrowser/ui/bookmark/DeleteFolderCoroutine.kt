/*
 * Deletes one folder from the local database, then also from the server only when signed in.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.BookmarkFolder

suspend fun BookmarkViewModel.deleteFolderCoroutine(folder: BookmarkFolder) {
    appDatabase.bookmarkDao().deleteFolder(folder)
    if (!isSigned()) return
    fetch { deleteFolderRemote(folder) }
}
