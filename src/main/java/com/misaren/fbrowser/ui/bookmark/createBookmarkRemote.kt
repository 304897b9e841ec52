/*
 * Creates a bookmark remotely from its title, url and folder name under a parent sid.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.remote.Retrofiter

suspend fun createBookmarkRemote(bookmark: Bookmark, parentFolderSid: Int) = Retrofiter.api.addBookmark(bookmark.title, bookmark.url, parentFolderSid, bookmark.folder_name)
