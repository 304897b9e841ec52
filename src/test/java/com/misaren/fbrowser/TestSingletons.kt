package com.misaren.fbrowser

import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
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
    // Web area: the settings stores.
    for ((type, name) in listOf(SharedPreferenceBrowserStorage::class.java to "INSTANCE",
        SharedPreferenceInstructionStorage::class.java to "sharedInstance")) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}
