/*
 * Inserts a folder locally, lists it when its parent is the shown folder, and, if signed in,
 * creates it remotely.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.BookmarkFolder

suspend fun BookmarkViewModel.saveFolder(folder: BookmarkFolder) {
    val id = appDatabase.bookmarkDao().insertFolder(folder)

    folder.id = id.toInt()

    if (folder.parent_id == this.folder.id) {
        data.add(endOfFolders, folder)

        addFolder.postValue(folder)
    }

    refreshChildFolders()

    if (!isSigned()) {
        return
    }

    val parentSid = appDatabase.bookmarkDao().getFolderSid(folder.parent_id)

    // A non-null server reply supplies the sid, which is saved both to the stored row and to the
    // object.
    fetch { createFolderRemote(folder, parentSid) }.onSuccess {
        it?.let { folderRemote ->
            appDatabase.bookmarkDao().updateFolderSid(id, folderRemote.id)
            folder.sid = folderRemote.id
        }
    }
}
