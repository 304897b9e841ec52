package com.misaren.fbrowser.data

import org.robolectric.RuntimeEnvironment
import com.misaren.fbrowser.FBrowserApplication
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.BookmarkFolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun rootFolderSeeded() = runBlocking {
        RuntimeEnvironment.getApplication() as FBrowserApplication
        val folders = AppDatabase.instance.bookmarkDao().loadAllFolders()
        assertEquals(BookmarkFolder.ROOT_ID, folders.single().id)
    }
}
