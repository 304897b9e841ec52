/*
 * Checks ScanManager from a caller's side. The test writes three 10-byte files and a subfolder
 * into the app cache and scans them with a matcher that lists that folder, turns each plain file
 * into a LogFile and keeps only names ending in .log. It then checks the items grouped under
 * LogFile, the names reported while scanning, a delete through the content resolver, and the
 * folder size afterwards. resetSingletons runs after each test, so no singleton state carries into
 * the next one.
 */
package com.misaren.sacnner

import android.os.Parcel
import android.os.Parcelable
import com.misaren.sacnner.matcher.BasePathMatcher
import com.misaren.sacnner.matcher.Matcher
import com.misaren.sacnner.model.BaseItem
import kotlinx.coroutines.runBlocking
import com.misaren.fbrowser.resetSingletons
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The scanner's example: a caller scans a folder with its own item type and matcher, then deletes one file. */
@RunWith(RobolectricTestRunner::class)
class ScanManagerTest {
    @After
    fun tearDown() = resetSingletons()

    class LogFile(override val path: String) : BaseItem {
        override val name get() = File(path).name
        override val size get() = File(path).length()
        override val id = 0L
        override val dateModified get() = File(path).lastModified()
        override val dateAdded = 0L
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(path)
    }

    @Test
    fun scansMadeFilesAndDeletesOne() = runBlocking {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "scan").apply { mkdirs() }
        listOf("a.log", "b.log", "notes.txt").forEach { File(dir, it).writeText("x".repeat(10)) }
        File(dir, "sub").mkdirs()
        val logs = object : BasePathMatcher<BaseItem> {
            override fun providePaths() = dir.listFiles()!!.map { it.path }.toTypedArray()
            // The sub folder gives null here, so only plain files become items.
            override fun fill(path: String) = if (File(path).isFile) LogFile(path) else null
            // notes.txt still becomes a LogFile in fill but is dropped here, which is why both
            // expected lists hold only a.log and b.log.
            override fun filter(item: BaseItem) = item.name.endsWith(".log")
        }
        val seen = mutableListOf<String>()
        val box = ScanManager.scan(RuntimeEnvironment.getApplication(), object : OnScanListener {
            override fun onScanStart() {}
            override fun onScanning(item: BaseItem) { synchronized(seen) { seen += item.name } }
            override fun onScanEnd() {}
        }, arrayOf<Matcher<BaseItem>>(logs))
        val found = box.itemsByType!![LogFile::class.java]!!
        assertEquals(listOf("a.log", "b.log"), found.map { it.name }.sorted())
        assertEquals(listOf("a.log", "b.log"), seen.sorted())
        assertTrue(ScanManager.delete(RuntimeEnvironment.getApplication().contentResolver, found.first { it.name == "a.log" }))
        assertFalse(File(dir, "a.log").exists())
        // After the delete, b.log and notes.txt remain at 10 bytes each, so 20. The length File
        // reports for the sub folder itself is not fixed by Java and differs between file systems,
        // so it is subtracted from the size.
        assertEquals(20L, ScanManager.getDirSize(dir) - File(dir, "sub").length())
    }
}
