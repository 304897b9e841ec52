/*
 * Offers to open a download once DownloadManager broadcasts about it. The download id in the
 * intent selects one row from the DownloadManager cursor. That row supplies the title, location
 * and media type, which go to OpenFileBottomSheetDialog together with a File built from the
 * location's path.
 */
package com.misaren.fbrowser.web.download

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.misaren.fbrowser.web.dialog.OpenFileBottomSheetDialog
import java.io.File

class DownloadBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null)
            return

        val manager =
            (context.getSystemService(Context.DOWNLOAD_SERVICE)) as DownloadManager? ?: return
        // When the extra is absent the id is -1, and if the query finds no row, moveToFirst fails
        // and nothing is shown.
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        manager.query(
            DownloadManager.Query().setFilterById(id)
        )?.use {
            if (!it.moveToFirst()) {
                return
            }

            var title = it.getString(it.getColumnIndex(DownloadManager.COLUMN_TITLE))
            var uriStr = it.getString(it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
            // Falls back to the source URI when no local copy is recorded, so the dialog still
            // gets a location.
            if (uriStr.isNullOrEmpty())
                uriStr = it.getString(it.getColumnIndex(DownloadManager.COLUMN_URI))
            val uri = Uri.parse(uriStr)
            // Titles ending in ".apk", such as "app.apk", get the package-archive type whatever
            // media type the row stores.
            val mimeType =
                if (title?.endsWith(".apk") == true) "application/vnd.android.package-archive" else it.getString(
                    it.getColumnIndex(
                        DownloadManager.COLUMN_MEDIA_TYPE
                    )
                )
            val path = uri.path ?: uriStr
            val file = File(path)

            OpenFileBottomSheetDialog.show(context, file, uri, title, mimeType, null)
        }
    }
}
