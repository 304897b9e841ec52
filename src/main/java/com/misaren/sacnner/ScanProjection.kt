/*
 * Columns to read from MediaStore file queries: row id, display name, size, MIME type, data path,
 * and added and modified dates.
 */
package com.misaren.sacnner

import android.provider.MediaStore

object ScanProjection {

    val FILE = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.DATE_MODIFIED
    )
}
