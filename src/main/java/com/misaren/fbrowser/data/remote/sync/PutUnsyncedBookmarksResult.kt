/*
 * Sends a JSON string of bookmarks to the server through Retrofiter.api.addBookmarks.
 */
package com.misaren.fbrowser.data.remote.sync

import com.misaren.fbrowser.data.remote.Retrofiter

internal suspend fun putUnsyncedBookmarksResult(json: String) = Retrofiter.api.addBookmarks(json)
