/*
 * Collects items found by matchers into a FileBox and deletes them. scan runs every matcher on the
 * IO dispatcher: URI matchers query a content resolver, and path matchers walk their paths. Both
 * kinds fill, filter and report each accepted item to the listener. Deletion goes through
 * MediaStore for items with a positive id, and through the file system otherwise, under one lock.
 */
package com.misaren.sacnner

import android.content.ContentResolver
import android.content.Context
import android.provider.MediaStore
import android.util.Log

import com.misaren.sacnner.matcher.BasePathMatcher
import com.misaren.sacnner.matcher.BaseUriMatcher
import com.misaren.sacnner.matcher.Matcher
import com.misaren.sacnner.model.BaseItem
import com.misaren.sacnner.model.FileBox

import java.io.File
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ScanManager {

    /**
     * The empty array serves only as the monitor for delete(File). Its recursive calls re-enter
     * the same lock, which JVM monitors allow.
     */
    private val deleteLock = ByteArray(0)

    suspend fun scan(context: Context, scanListener: OnScanListener?, matchers: Array<Matcher<BaseItem>>) =
        FileBox().apply {
            scanStartTime = System.currentTimeMillis()
            scanListener?.onScanStart()
            val scanResult = HashMap<Class<*>, List<BaseItem>>()
            // onScanning fires on the IO dispatcher, while onScanStart and onScanEnd fire in the
            // caller's context.
            withContext(Dispatchers.IO) {
                matchers.forEach {
                    val items: List<BaseItem> = when (it) {
                        is BaseUriMatcher -> queryItems(context, scanListener, it)
                        is BasePathMatcher -> scanItems(scanListener, it)
                        else -> throw IllegalArgumentException("Unknown matcher")
                    }
                    if (items.isNotEmpty()) {
                        // A list is keyed by the class of its first item, so a later matcher
                        // yielding that class replaces the earlier list. Empty results add no key.
                        scanResult[items[0].javaClass] = items
                    }
                }
            }
            itemsByType = scanResult
            scanEndTime = System.currentTimeMillis()
            scanListener?.onScanEnd()
        }

    private fun queryItems(
        context: Context,
        scanListener: OnScanListener?,
        matcher: BaseUriMatcher<BaseItem>
    ): List<BaseItem> {
        val cursor = context.contentResolver.query(
            matcher.provideUri(),
            matcher.provideProjection(),
            matcher.provideSelection(),
            matcher.provideSelectionArgs(),
            matcher.provideSortOrder()
        )
        val items = mutableListOf<BaseItem>()
        // A null cursor leaves the list empty, and use closes the cursor after the loop.
        cursor?.use {
            // Indices are cached once, before fill reads any row.
            matcher.cacheColumnIndices(it)
            while (it.moveToNext()) {
                val item = matcher.fill(it)
                if (matcher.filter(item)) {
                    items.add(item)
                    scanListener?.onScanning(item)
                }
            }
        }
        return items
    }

    private fun scanItems(
        scanListener: OnScanListener?,
        matcher: BasePathMatcher<BaseItem>
    ): List<BaseItem> {
        val items = mutableListOf<BaseItem>()
        matcher.providePaths().forEach {
            // A null from fill skips that path.
            val item = matcher.fill(it) ?: return@forEach
            if (matcher.filter(item)) {
                items.add(item)
                scanListener?.onScanning(item)
            }
        }
        return items
    }

    fun delete(item: BaseItem) = delete(File(item.path))

    fun delete(cr: ContentResolver, item: BaseItem): Boolean =
        if (item.id <= 0) {
            delete(item)
        } else {
            val uri = MediaStore.Files.getContentUri("external", item.id)
            // Success means the provider removed at least one row.
            cr.delete(uri, null, null) > 0
        }

    /**
     * Adds each file's length, plus each subdirectory entry's own length and its contents,
     * recursively. A null dir or a non-directory yields 0.
     */
    fun getDirSize(dir: File?): Long {
        var result = 0L
        if (dir != null && dir.isDirectory) {
            val files = dir.listFiles()
            if (files != null) {
                for (file in files) {
                    if (file != null && file.exists()) {
                        if (file.isFile) {
                            result += file.length()
                        } else if (file.isDirectory) {
                            result += file.length()
                            result += getDirSize(file)
                        }
                    }
                }
            }
        }
        return result
    }

    fun delete(file: File): Boolean {
        synchronized(deleteLock) {
            if (file.exists()) {
                if (file.isFile) return file.delete()
                if (file.isDirectory) {
                    val files = file.listFiles()
                    if (files != null) {
                        for (child in files) {
                            if (child.isFile) {
                                // Child results are ignored; only the final delete of the
                                // directory decides the return value.
                                child.delete()
                            } else if (child.isDirectory) {
                                delete(child)
                            }
                        }
                    }

                    return file.delete()
                }
            }
            // This is reached when the file is missing or is neither a file nor a directory.
            Log.w("Cleaner", "the file delete failed. ${file.path}")
            return false
        }
    }
}
