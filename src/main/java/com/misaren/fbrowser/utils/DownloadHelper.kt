/*
 * Asks the user to confirm a download in a dialog, then starts it either with the system
 * DownloadManager or with the app's own download task. The downloadUseSystem preference decides
 * which. The system path first checks that the downloads provider package is enabled and otherwise
 * offers to enable it. The in-app path builds a task from a DownloadInfo and enqueues it with a
 * DownloadListenerWithSpeed that is given the database. All dialog work runs in a coroutine on the
 * main dispatcher, and a null URL returns before any dialog is shown.
 */
package com.misaren.fbrowser.utils

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.DownloadInfo
import com.misaren.fbrowser.ui.download.DownloadListenerWithSpeed
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DownloadHelper {
    /**
     * Resolved on first access, which happens only on the in-app download path.
     */
    private val appDatabase: AppDatabase by lazy { AppDatabase.getInstance() }
    fun download(
        context: Context,
        url: String?,
        fileName: String,
        mimeType: String?
    ) {
        if (url == null) return
        GlobalScope.launch(Dispatchers.Main) {
            val dialogView = View.inflate(context, R.layout.dialog_download, null)
            dialogView.findViewById<TextView>(R.id.tv_msg).text = context.getString(R.string.filename, fileName)
            val dialog = MaterialAlertDialogBuilder(context).apply {
                setView(dialogView)
            }.create()
            dialogView.findViewById<Button>(R.id.btn_action).setOnClickListener {
                if (SharedPreferenceBrowserStorage.getInstance().downloadUseSystem) {
                    // 系统下载器未被禁用时才可用
                    val state = context.packageManager
                        .getApplicationEnabledSetting("com.android.providers.downloads")
                    // Any state other than the listed disabled ones, such as default or enabled,
                    // counts as available. Above Jelly Bean MR2, the disabled-until-used state
                    // also counts as unavailable.
                    val isAvailable = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                            state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                            state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                    } else {
                        state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                            state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    }
                    // In this case nothing is downloaded. OK hands the dialog and button index to
                    // DownloadManagerResolver.enableDownloadManager, and the user has to start the
                    // download again afterwards.
                    if (!isAvailable) {
                        val builder = MaterialAlertDialogBuilder(context).apply {
                            setTitle(R.string.title_please_enable_download_manager)
                            setMessage(R.string.msg_please_enable_download_manager)
                            setPositiveButton(android.R.string.ok) { dialogInterface, i ->
                                DownloadManagerResolver.enableDownloadManager(context, dialogInterface, i)
                            }
                            setNegativeButton(android.R.string.cancel, null)
                        }
                        builder.show()
                    }
                    if (isAvailable) {
                        // If the service lookup yields null, the click only dismisses the dialog.
                        val manager =
                            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
                        if (manager != null) {
                            val request =
                                DownloadManager.Request(Uri.parse(url))
                                    .apply {
                                        // Sends the WebView's cookies for this URL, so a download
                                        // behind a login carries the same session.
                                        addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                                        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                        setTitle(fileName)
                                        setMimeType(mimeType)
                                        allowScanningByMediaScanner()
                                        // Images go to Pictures and everything else, including a
                                        // null MIME type, goes to Downloads: "image/png" lands in
                                        // Pictures and "application/pdf" in Downloads.
                                        setDestinationInExternalPublicDir(
                                            if (mimeType?.startsWith("image") == true) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS,
                                            fileName
                                        )
                                    }
                            manager.enqueue(request)
                            Toast.makeText(context, R.string.download_start, Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else {
                        LogHelper.log("download", "系统下载器未开启")
                    }
                } else {
                    // createDownLoadTask may return null; the ?. call then skips enqueueing, and
                    // the click just closes the dialog.
                    val task = DownloadInfo(fileName = fileName, url = url)
                        .createDownLoadTask()
                    task?.enqueue(DownloadListenerWithSpeed(appDatabase))
                }
                // Runs after either path, whatever its outcome, so the confirmation dialog also
                // closes when the enable prompt was shown instead.
                dialog.dismiss()
            }
            // The close icon dismisses the dialog without starting anything.
            dialogView.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
    }
}
