package com.misaren.fbrowser.utils

object FilenameUtils {
    /**
     * The part after the last '/' or '\', e.g. "a/b/c.png" gives "c.png".
     */
    fun getName(fileName: String): String =
        fileName.substring(maxOf(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1)
}
