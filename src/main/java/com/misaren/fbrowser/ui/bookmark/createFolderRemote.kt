/*
 * Creates a folder remotely under a parent sid, sending an empty string for a null parent name.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.BookmarkFolder
import com.misaren.fbrowser.data.remote.Retrofiter

suspend fun createFolderRemote(folder: BookmarkFolder, parentFolderSid: Int) = Retrofiter.api.addBookmarkFolder(folder.name, parentFolderSid, folder.parent_name ?: "")
