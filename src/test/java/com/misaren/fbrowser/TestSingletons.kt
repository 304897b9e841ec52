package com.misaren.fbrowser

import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.extra.Hotspoter
import com.misaren.fbrowser.extra.SearchEngineManager
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
import com.misaren.fbrowser.view.funwall.FunWaller
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage

/**
 * The app's singletons outlive a Robolectric test (each test gets a new Application and data folder):
 * test classes that touch them call this in @After.
 */
fun resetSingletons() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
    clear(SharedPreferenceBrowserStorage::class.java, "INSTANCE")
    clear(SharedPreferenceInstructionStorage::class.java, "sharedInstance")
    clear(SearchEngineManager::class.java, "INSTANCE")
    clear(Hotspoter::class.java, "INSTANCE")
    clear(FunWaller::class.java, "INSTANCE")
}

private fun clear(type: Class<*>, field: String) =
    type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
