/*
 * Turns a download request from the web view into a confirmed download. download settles a file
 * name from the url, Content-Disposition or mime type, then shows a dialog; only its positive
 * button calls startToDownload. startToDownload asks for storage permission where the Android
 * version needs it. It then sends the url either to the system DownloadManager (downloadBySystem,
 * which attaches the WebView cookies) or to the in-app DownloadManager (downloadBySelf). The
 * optional block runs first on every call, before the url is checked.
 */
package com.misaren.fbrowser.download

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.fbrowser.R
import com.misaren.fbrowser.permissions.PermissionRer
import com.misaren.fbrowser.utils.DownloadManagerResolver
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import java.io.File
import java.net.URI

/**
 * DownloadHelper handles download requests.
 */
object DownloadHelper {

    fun download(
        context: FragmentActivity,
        url: String?,
        name: String?,
        contentDisposition: String?,
        mimetype: String?,
        block: (() -> Unit)? = null
    ) {
        // The callback runs before any check, so it fires even when the url is then rejected.
        block?.invoke()
        if (url.isNullOrBlank()) {
            Toast.makeText(context, "url error", Toast.LENGTH_SHORT).show()
            return
        }
        var fileName = name
        if (fileName.isNullOrBlank()) {
            var fixUrl: String? = null
            try {
                val uri = URI(url)
                val file = File(uri.path)
                fileName = file.name

            } catch (e: Exception) {
                // 带空格等非法字符的url无法构造URI，这里转义其中的%和+后再推测文件名

                // %(?![0-9a-fA-F]{2})
                // 正则表达式的意思是匹配后面不跟两位十六进制数字的%。
                fixUrl = url.replace(Regex("%(?![0-9a-fA-F]{2})"), "%25").replace(Regex("\\+"), "%2B")
                // For example, "x%zz+y" is escaped to "x%25zz%2By" before URLUtil guesses a name
                // from it, the Content-Disposition and the mime type.
                fileName = URLUtil.guessFileName(fixUrl, contentDisposition, mimetype)
            }
            // A name without a dot, such as "download" from a path "/download", has no extension.
            // URLUtil then guesses again and may add one from Content-Disposition or the mime
            // type. It uses the escaped url when parsing failed.
            if (fileName!!.indexOf(".") == -1) {
                fileName = URLUtil.guessFileName(fixUrl ?: url, contentDisposition, mimetype)
            }
        }
        // Nothing is downloaded until the user taps the positive button; cancel only closes the
        // dialog.
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.download_the_file_title)
            .setMessage(
                context.getString(
                    R.string.download_the_file_text,
                    fileName
                )
            )
            .setPositiveButton(R.string.download) { _, _ ->
                startToDownload(context, url, fileName!!, mimetype)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()

    }

    private fun startToDownload(
        context: FragmentActivity,
        url: String,
        fileName: String,
        mimetype: String?
    ) {
        // Saving to the public external directories needs this permission below Android 10 (from
        // then on MediaStore needs none, so nothing is asked). When it is refused, nothing is downloaded.
        PermissionRer.with(context)
            .request(*if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf() else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .subscribe { granted ->
                if(!granted) {
                    val tip = context.getString(R.string.tips_permission_write_storage, context.getString(
                        R.string.website
                    ))
                    Toast.makeText(context, tip, Toast.LENGTH_SHORT).show()
                    // Leaves only this callback; the download is dropped and not retried.
                    return@subscribe
                }
                Toast.makeText(context, R.string.download_start, Toast.LENGTH_SHORT).show()
                // A stored preference picks between the system DownloadManager and the in-app
                // downloader. The system one takes only http and https urls, so others (blob:,
                // data:) go to the in-app downloader.
                if(SharedPreferenceBrowserStorage.getInstance().downloadUseSystem && URLUtil.isNetworkUrl(url)) {
                    downloadBySystem(context, url, fileName, mimetype)
                }else{
                    downloadBySelf(context, url, fileName, mimetype)
                }
            }
    }

    /**
     * Queues the url with the system DownloadManager, named and titled with the chosen file name.
     */
    private fun downloadBySystem(context: Context, url: String, fileName: String, mimetype: String?) {
        // When the system downloader is unavailable, the resolver asks the user to enable it, and
        // nothing is queued.
        if (!DownloadManagerResolver.resolve(context)) {
            LogHelper.e("download", "系统下载器未开启")
            return
        }
        // If the service is not available, the method ends without queueing and without a toast.
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager?
        if (downloadManager != null) {
            // 带上 WebView 中该地址的 cookie
            val request = android.app.DownloadManager.Request(Uri.parse(url))
            val cookieManager = CookieManager.getInstance()
            // Passes the WebView's cookies for this url, so a download behind a login uses the
            // same session as the page.
            val cookie = cookieManager.getCookie(url)
            request.addRequestHeader("Cookie", cookie)

            // The notification stays visible while downloading and remains after completion.
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setTitle(fileName)

            // A null mime type is passed through as it is.
            request.setMimeType(mimetype)

            // Android 10 以下需要让媒体扫描器扫描下载的文件
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                request.allowScanningByMediaScanner()
            }
            // 图片存到 Pictures 目录，其余存到 Download 目录
            request.setDestinationInExternalPublicDir(
                if (mimetype?.startsWith("image") == true) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
            // The id returned by enqueue is not kept, so this code does not track progress after
            // queueing.
            downloadManager.enqueue(request)
            Toast.makeText(context, R.string.download_start, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Hands the url, name and raw mime type to the shared in-app DownloadManager instance.
     */
    private fun downloadBySelf(
        context: Context,
        url: String,
        fileName: String,
        mimetype: String?
    ) {
        DownloadManager.instance.start(url, fileName, mimetype)
    }

}
