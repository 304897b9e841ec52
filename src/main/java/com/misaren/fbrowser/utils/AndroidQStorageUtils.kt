/*
 * Opens a local file in another app through an ACTION_VIEW intent, choosing the URI form by
 * Android version, and reads a single column from a content URI. openFile gets the MIME type from
 * the file name, then either builds a FileProvider content URI through startViewIntent or, below
 * Android 7.0, passes a plain file URI. On Android 8.0 and later, an APK first needs the
 * install-unknown-apps permission. Missing files and failures are reported as toasts posted on the
 * main dispatcher.
 */
package com.misaren.fbrowser.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 *android Q 文件系统
 */
object AndroidQStorageUtils {

    /**
     * Grants the target app read access to a content URI for the file and starts the viewer. The
     * authority is the package name plus ".file.provider", so FileProvider throws unless a
     * provider with that authority is declared; openFile catches that exception.
     */
    fun startViewIntent(
        intent: Intent,
        context: Context,
        file: File,
        mimeType: String?
    ) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".file.provider",
            file
        )
        context.startActivity(intent.setDataAndType(uri, mimeType))
    }

    /**
     *Android Q打开文件
     * @param file
     */
    fun openFile(context: Context?, file: File?) {
        // A null context makes the call do nothing. A null file throws at the !! below, and the
        // catch block reports it as an open error.
        context?.let {
            try {
                if (file!!.exists()) {
                    val mimeType = DefaultMediaTypeManager.getTypeByFileName(file.name)
                    Log.e("AndroidQ", file.path + "  " + mimeType)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
                        if ("application/vnd.android.package-archive" == DefaultMediaTypeManager.getTypeByFileName(file.name)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //检测未知应用权限，并设置好启动的Intent
                                // Without the permission the file is not opened: the user is sent
                                // to this app's unknown-sources settings and must call openFile
                                // again after allowing it.
                                if (!context.packageManager.canRequestPackageInstalls()) {
                                    // Toasts go through a main-dispatcher coroutine, so they show
                                    // even when openFile runs off the main thread.
                                    GlobalScope.launch(Dispatchers.Main) {
                                        Toast.makeText(context, "无法安装", Toast.LENGTH_SHORT).show()
                                    }
                                    val packageURI =
                                        Uri.parse("package:" + context.packageName)
                                    val intentPage = Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        packageURI
                                    )
                                    intentPage.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    context.startActivity(intentPage)
                                } else {
                                    startViewIntent(intent, context, file, mimeType)
                                }
                            } else {
                                startViewIntent(intent, context, file, mimeType)
                            }
                        } else {
                            startViewIntent(intent, context, file, mimeType)
                        }
                    } else {
                        intent.setDataAndType(Uri.fromFile(file), mimeType)
                        context.startActivity(intent)
                    }
                } else {
                    GlobalScope.launch(Dispatchers.Main) {
                        Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e("AndroidQ", "err:$e.message")
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(context, "打开异常:${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns the column value from the first row, or uri.path when there is no cursor, no row, no
     * such column or an empty value. use closes the cursor on every path, including the early
     * return.
     */
    fun queryColumnValue(
        context: Context,
        uri: Uri,
        column: String
    ): String? {
        val contentResolver = context.contentResolver ?: return uri.path
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val colIndex = c.getColumnIndex(column)
                if (colIndex != -1) {
                    val value = c.getString(colIndex)
                    if (!TextUtils.isEmpty(value)) {
                        return value
                    }
                }
            }
        }
        return uri.path
    }
}
