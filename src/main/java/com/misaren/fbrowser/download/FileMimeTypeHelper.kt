/*
 * Works out mime types from file extensions through Android's MimeTypeMap and sorts them into
 * kinds by prefix. The three-argument overloads prefer a non-empty given mime type and otherwise
 * fall back to extensions.
 */
package com.misaren.fbrowser.download

import android.webkit.MimeTypeMap

object FileMimeTypeHelper {


    /**
     * 根据文件的URL获取文件的mime类型
     */
    fun getMimeType(url: String): String? {
        var mimeType: String? = null
        val extension: String? = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            val mimeTypeMap = MimeTypeMap.getSingleton()
            mimeType = mimeTypeMap.getMimeTypeFromExtension(extension)
        }
        return mimeType
    }

    /**
     * Order is the given type, then the file name, then the url. For example, null type with
     * "a.pdf" returns "application/pdf".
     */
    fun getMimeType(url: String, fileName: String, mimeType: String?): String? {
        if(!mimeType.isNullOrEmpty()) {
            return  mimeType
        }
        getMimeType(fileName)?.let {
            return it
        }
        getMimeType(url)?.let {
            return  it
        }
        return  null
    }

    fun isType(mimeType: String?, type: String):Boolean {
        // Plain prefix test, so "image" matches "image/png"; null never matches.
        return mimeType != null && mimeType.startsWith(type)
    }

    fun isImage(mimeType: String?):Boolean {
        return isType(mimeType, "image")
    }

    fun isVideo(mimeType: String?):Boolean {
        return isType(mimeType, "video")
    }


    fun isImage(url: String, fileName: String, mimeType: String?): Boolean {
        if(!mimeType.isNullOrEmpty()) {
            return  isImage(mimeType)
        }
        // Here the url is checked before the file name, and a match on either counts.
        return isImage(getMimeType(url)) ||
                isImage(getMimeType(fileName))
    }

    fun isVideo(url: String, fileName: String, mimeType: String?): Boolean {
        if(!mimeType.isNullOrEmpty()) {
            return  isVideo(mimeType)
        }
        return isVideo(getMimeType(url)) ||
                isVideo(getMimeType(fileName))
    }

    fun isApk(item: DownloadItem):Boolean{
        // Matches by the package-archive mime type or by a name ending in "apk"; no dot is
        // required.
        return item.mimeType == "application/vnd.android.package-archive" || item.fileName.endsWith("apk")
    }
}
