/*
 * Sends a bookmark's sid, title, url and folder_name to the server, filed under the folderSid that
 * is passed in.
 */
package com.misaren.fbrowser.ui.bookmark

import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.remote.Retrofiter

suspend fun updateBookmarkRemote(
    bookmark: Bookmark,
    folderSid: Int
) = Retrofiter.api.updateBookmark(
    bookmark.sid,
    bookmark.title,
    bookmark.url,
    folderSid,
    bookmark.folder_name
)
