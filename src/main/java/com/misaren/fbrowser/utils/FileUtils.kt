package com.misaren.fbrowser.utils

import android.text.format.Formatter
import java.io.File

/**
 * Sizes and deletes files and folders, folders with everything in them.
 */
object FileUtils {

    /** The bytes of a file, or of every file under a folder; 0 for a missing one. */
    fun getDirSize(file: File?): Long {
        if (file == null || !file.exists()) return 0L
        if (file.isFile) return file.length()
        return file.listFiles()?.sumOf { getDirSize(it) } ?: 0L
    }

    fun formatFileSize(size: Long): String = Formatter.formatFileSize(ContextHolder.context, size)

    /** Deletes a file, or a folder with all it holds. */
    fun deleteFile(file: File?) {
        if (file == null || !file.exists()) return
        if (file.isDirectory) file.listFiles()?.forEach { deleteFile(it) }
        file.delete()
    }
}
