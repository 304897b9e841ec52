package com.misaren.fbrowser

import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.ui.auth.UserSignInHandler

/**
 * The app's singletons outlive a Robolectric test (each test gets a new Application and data folder):
 * test classes that touch them call this in @After.
 */
fun resetSingletons() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
    UserSignInHandler::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}
