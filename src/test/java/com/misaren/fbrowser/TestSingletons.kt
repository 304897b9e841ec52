package com.misaren.fbrowser

import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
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
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
    // Web area: the tabs, the settings stores, the notification helper, the music player's state
    // and the read-mode handler (a lazy, made again on next use).
    (TabsContainer::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null) as TabsContainer?)?.destroy()
    for ((type, name) in listOf(TabsContainer::class.java to "INSTANCE", SharedPreferenceBrowserStorage::class.java to "INSTANCE",
        SharedPreferenceInstructionStorage::class.java to "sharedInstance", NotificationResident::class.java to "instance")) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    for (name in listOf("musicItem", "currentPlayingUrl", "container", "floatViewMusic")) {
        MusicPlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    MusicPlayer::class.java.getDeclaredField("state").apply { isAccessible = true }.setInt(null, 0)
    ReadModeHandler::class.java.getDeclaredField("INSTANCE\$delegate").apply { isAccessible = true }.get(null).let { lazy ->
        lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, { ReadModeHandler() })
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            .set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
    }
}
