package com.misaren.fbrowser.web.dialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.misaren.fbrowser.R
import java.io.File

/**
 * The sheet shown when a download finishes: its name and one button that opens it, or installs it
 * when it is an APK. Also hands stream URLs to a player the user picks.
 */
object OpenFileBottomSheetDialog {
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    fun show(context: Context, file: File?, uri: Uri, fileName: String, mimeType: String?, url: String?) {
        val dialog = BottomSheetDialog(context)
        val view = View.inflate(context, R.layout.dialog_open_file, null)
        view.findViewById<TextView>(R.id.tv_open_file_name).text = fileName
        val isApk = mimeType == APK_MIME_TYPE || fileName.endsWith(".apk")
        val button = view.findViewById<TextView>(R.id.btn_open_file)
        button.setText(if (isApk) R.string.open_file_install else R.string.download_action_open)
        button.setOnClickListener {
            dialog.dismiss()
            open(context, file, uri, if (isApk) APK_MIME_TYPE else mimeType)
        }
        dialog.setContentView(view)
        dialog.show()
    }

    /** Offers the stream to the apps that play video, the user picking one. */
    fun openM3U8(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
        start(context, Intent.createChooser(intent, context.getString(R.string.open_file_with_player)))
    }

    /** A file that exists goes through the FileProvider; a MediaStore uri is handed on as it is. */
    private fun open(context: Context, file: File?, uri: Uri, mimeType: String?) {
        val data = if (file != null && file.exists()) {
            FileProvider.getUriForFile(context, context.packageName + ".file.provider", file)
        } else {
            uri
        }
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(data, if (mimeType.isNullOrEmpty()) "*/*" else mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(context, intent)
    }

    private fun start(context: Context, intent: Intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_application_found_to_open, Toast.LENGTH_SHORT).show()
        }
    }
}
