package com.misaren.fbrowser

import com.liulishuo.okdownload.OkDownload
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import com.misaren.fbrowser.download.DownloadManager

/**
 * The app's singletons outlive a Robolectric test (each test gets a new Application and data folder):
 * test classes that touch them call this in @After.
 */
fun resetSingletons() {
    resetDownloads()
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
    UserSignInHandler::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/** Stops OkDownload's tasks and forgets it and DownloadManager, so the next use builds them for the current Application. */
fun resetDownloads() {
    OkDownload::class.java.getDeclaredField("singleton").apply { isAccessible = true }.let { field ->
        (field.get(null) as OkDownload?)?.downloadDispatcher()?.cancelAll()
        field.set(null, null)
    }
    // DownloadManager.instance is a lazy: give it back its initializer and no value.
    val lazy = DownloadManager::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null)
    lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, { DownloadManager() })
    lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        .set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
}
