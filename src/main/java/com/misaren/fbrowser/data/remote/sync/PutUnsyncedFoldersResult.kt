/*
 * Sends a JSON string of folders to the server through Retrofiter.api.addBookmarkFolders.
 */
package com.misaren.fbrowser.data.remote.sync

import com.misaren.fbrowser.data.remote.Retrofiter

internal suspend fun putUnsyncedFoldersResult(json: String) = Retrofiter.api.addBookmarkFolders(json)
