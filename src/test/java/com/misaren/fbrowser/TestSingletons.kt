package com.misaren.fbrowser

import androidx.core.content.FileProvider
import com.liulishuo.okdownload.OkDownload
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.download.DownloadManager
import com.misaren.fbrowser.extra.ActivityCount
import com.misaren.fbrowser.extra.Hotspoter
import com.misaren.fbrowser.extra.SearchEngineManager
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import com.misaren.fbrowser.utils.CrashHandler
import com.misaren.fbrowser.view.funwall.FunWaller
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.misaren.fbrowser.web.TabsContainer
import com.misaren.fbrowser.web.readmode.ReadModeHandler
import com.misaren.fbrowser.web.sniffer.audio.MusicPlayer
import com.misaren.fbrowser.web.sniffer.audio.NotificationResident

/**
 * The app's singletons outlive a Robolectric test (each test gets a new Application and data folder):
 * test classes that touch them call this in @After.
 */
fun resetSingletons() {
    resetDownloads()
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
        // Let an open still under way on another thread (the download list's first page) finish first: closing
        // while Room opens the database deadlocks.
        (field.get(null) as AppDatabase?)?.apply { openHelper.writableDatabase }?.close()
        field.set(null, null)
    }
    clear(UserSignInHandler::class.java, "INSTANCE")
    // The Application's CrashHandler gives back the handler it replaced, so the next one doesn't wrap itself.
    (Thread.getDefaultUncaughtExceptionHandler() as? CrashHandler)?.let { handler ->
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler::class.java.getDeclaredField("defaultUncaughtExceptionHandler")
            .apply { isAccessible = true }.get(handler) as Thread.UncaughtExceptionHandler?)
    }
    clear(SharedPreferenceBrowserStorage::class.java, "INSTANCE")
    clear(SharedPreferenceInstructionStorage::class.java, "sharedInstance")
    clear(SearchEngineManager::class.java, "INSTANCE")
    clear(Hotspoter::class.java, "INSTANCE")
    clear(FunWaller::class.java, "INSTANCE")
    // FileProvider keeps the folders it resolved per authority, and they lie in the last test's data folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    // Main UI: the count of live activities (activities a test leaves alive are not destroyed).
    ActivityCount::class.java.getDeclaredField("count").apply { isAccessible = true }.setInt(null, 0)
    // Web area: the tabs, the notification helper, the music player's state and the read-mode handler (a lazy, made
    // again on next use).
    (TabsContainer::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null) as TabsContainer?)?.destroy()
    clear(TabsContainer::class.java, "INSTANCE")
    clear(NotificationResident::class.java, "instance")
    for (name in listOf("musicItem", "currentPlayingUrl", "container", "floatViewMusic")) clear(MusicPlayer::class.java, name)
    MusicPlayer::class.java.getDeclaredField("state").apply { isAccessible = true }.setInt(null, 0)
    ReadModeHandler::class.java.getDeclaredField("INSTANCE\$delegate").apply { isAccessible = true }.get(null).let { lazy ->
        lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, { ReadModeHandler() })
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            .set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
    }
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

private fun clear(type: Class<*>, field: String) =
    type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
