/*
 * Implements enough of a ContentProvider for the app's MediaStore calls. insert hands out the id
 * above the highest and keeps the collection uri and display name; query and delete match rows
 * through find; openFile maps an id to a file in the public folder of its collection. Rows live
 * only in this provider instance, and a file exists only once it has been opened for writing.
 */
package com.misaren.fbrowser.download

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

/**
 * Test stand-in for the device's MediaStore (authority "media"), which Robolectric lacks: rows of the Downloads,
 * Images and Video collections, each a file named by its display name in the public Download, Pictures or Movies folder.
 */
class FakeMediaStore : ContentProvider() {
    private class Row(val collection: Uri, val name: String) {
        /**
         * Recomputed on every use; getValue throws for a collection missing from folders.
         */
        val file get() = File(Environment.getExternalStoragePublicDirectory(folders.getValue(collection)), name)
    }

    private val rows = linkedMapOf<Long, Row>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids start at 1 and follow the highest: with rows 1 and 3, the next is 4.
        val id = (rows.keys.maxOrNull() ?: 0) + 1
        // values must hold DISPLAY_NAME; null values throws.
        rows[id] = Row(uri, values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        return ContentUris.withAppendedId(uri, id)
    }

    /** The rows of a collection whose name matches `DISPLAY_NAME LIKE ?` or `= ?`, or the row of an item uri. */
    private fun find(uri: Uri, selection: String?, args: Array<out String>?): Map<Long, Row> {
        // An item uri whose last segment is a stored id returns that row alone, whatever the
        // selection.
        rows[uri.lastPathSegment?.toLongOrNull()]?.let { return mapOf(uri.lastPathSegment!!.toLong() to it) }
        val pattern = args?.firstOrNull()?.let { arg ->
            if (selection!!.contains("LIKE")) Regex(arg.split("%").joinToString(".*") { Regex.escape(it).replace("_", "\\E.\\Q") }) else Regex(Regex.escape(arg))
        }
        // Only rows of the same collection uri; with no argument every row of it matches.
        return rows.filter { it.value.collection == uri && (pattern == null || pattern.matches(it.value.name)) }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Without a projection the name, size and path columns are returned.
        val columns = projection ?: arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA)
        return MatrixCursor(columns).apply {
            find(uri, selection, args).values.forEach { row ->
                addRow(columns.map {
                    when (it) {
                        MediaStore.MediaColumns.DISPLAY_NAME -> row.name
                        // Read from the file, so a row never written has size 0.
                        MediaStore.MediaColumns.SIZE -> row.file.length()
                        MediaStore.MediaColumns.DATA -> row.file.path
                        else -> null
                    }
                })
            }
        }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val found = find(uri, selection, args)
        // Removes each matched file with its row; the count returned is the rows matched.
        found.forEach { (id, row) -> row.file.delete(); rows.remove(id) }
        return found.size
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // parseId reads the last path segment; an unknown id throws FileNotFoundException.
        val file = rows[ContentUris.parseId(uri)]?.file ?: throw FileNotFoundException(uri.toString())
        // Write modes create the parent folders; reading a file never written throws instead.
        if (mode.contains("w")) file.parentFile!!.mkdirs() else if (!file.exists()) throw FileNotFoundException(file.path)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private val folders = mapOf(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_DOWNLOADS,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
        )
    }
}
