/*
 * Checks a remote endpoint for a newer app build, shows an update dialog, then downloads, verifies
 * and installs the APK. checkUpdate runs in the activity's lifecycle scope: it asks the server,
 * lets an optional callback stop the flow, throttles automatic checks by a stored record, and
 * builds the dialog. Pressing update goes through a permission request to the private download,
 * which reuses a cached file when its MD5 matches the server hash and otherwise downloads again.
 * Only a file whose hash matches reaches install, and dismissing the dialog stores the offered
 * version for later automatic checks.
 */
package com.misaren.fbrowser.utils

import android.Manifest
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.github.florent37.application.provider.ActivityProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.UpdateInfo
import com.misaren.fbrowser.data.model.UpdateRecord
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.download.DownloadManager
import com.misaren.fbrowser.permissions.PermissionRer
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no state of its own; the only state shared between calls is the update record kept in
 * SharedPreferenceBrowserStorage.
 */
object UpdateUtil {

    /**
     * 检查新版本
     *
     * @param context 【activity】
     * @param isPressed 【手动检查的布尔值、如果手动检查时有提示、反之则没有提示！】
     */
    fun checkUpdate(context: AppCompatActivity,
                    isPressed: Boolean = false,
                    block: ((UpdateInfo?) -> Boolean)? = null) {
        // When offline, only a manual check gets a retry toast, and the callback is told null so
        // that it need not wait.
        if (!NetworkUtils.isConnected()) {
            if (isPressed) {
                Toast.makeText(context, R.string.try_again, Toast.LENGTH_SHORT).show()
            }
            block?.invoke(null)
            return
        }
        context.lifecycleScope.launch {
            // Unreachable server: the block still hears of it, so a caller waiting on it goes on.
            val wrapper = try { Retrofiter.api.checkUpdate(
                17,
                "1.2.7",
                13,
                "android"
            ) } catch (e: Exception) {
                if (isPressed) Toast.makeText(context, R.string.try_again, Toast.LENGTH_SHORT).show()
                block?.invoke(null)
                return@launch
            }
            // The callback sees the payload before the status is checked. Returning true ends the
            // flow here, while returning false, or having no callback at all (which yields null),
            // lets the checks below run.
            withContext(Dispatchers.Main) {
                block?.invoke(wrapper.data)
            }?.let {
                if (it) return@launch
            }
            if (wrapper.status != 200) {
                if (isPressed) {
                    Toast.makeText(context, R.string.try_again, Toast.LENGTH_SHORT).show()
                }
                return@launch
            }
            // No data means there is no newer build, and only a manual check tells the user so.
            if (wrapper.data == null) {
                if (!isPressed) {
                    return@launch
                }
                Toast.makeText(context, R.string.update_no, Toast.LENGTH_SHORT).show()
                return@launch
            }
            val updateInfo = wrapper.data ?: return@launch
            // Automatic checks are throttled by the stored record. For example, a stored version
            // of 20 with an offer of 20 is skipped. A stored 18 with an offer of 20 is still
            // skipped if fewer than 7 days lie between the stored time and now, and is shown at 7
            // or more.
            if (!isPressed) {
                val updateRecordString = SharedPreferenceBrowserStorage.getInstance().updateRecord
                if (updateRecordString != null) {
                    val updateRecord =
                        Retrofiter.gson.fromJson(updateRecordString, UpdateRecord::class.java)
                    if (updateRecord.version_code >= updateInfo.version_code || TimeHelper.differentDays(
                            updateRecord.time, TimeHelper.getNowString()
                        ) < 7
                    ) {
                        return@launch
                    }
                }
            }
            // This also applies to manual checks: an offer whose version_code is 17 or lower never
            // opens the dialog.
            if (updateInfo.version_code <= 17) return@launch
            val view = View.inflate(context, R.layout.dialog_update, null)
            val title = view.findViewById<TextView>(R.id.tv_title)
            title?.setText(R.string.update_tips)
            val message = view.findViewById<TextView>(R.id.tv_msg)
            message?.text = "${updateInfo.version_name}\r\n${updateInfo.description}"
            // Every dismissal stores the offered version_code, whether it comes from the close
            // icon, the update button or a tap outside. That record feeds the throttle above.
            val dialog = MaterialAlertDialogBuilder(context)
                .setView(view)
                .setOnDismissListener {
                    val record = UpdateRecord(updateInfo.version_code)
                    SharedPreferenceBrowserStorage.getInstance().updateRecord =
                        Retrofiter.gson.toJson(record)
                }
                .create()
            val btnUpdate = view.findViewById<MaterialButton>(R.id.btn_action)
            btnUpdate.setText(R.string.update_now)
            btnUpdate.setOnClickListener {
                context.lifecycleScope.launch {
                    // Uses the last path segment as the local file name. URI.path leaves out the
                    // query, so a path of /files/app.apk gives app.apk whatever query follows.
                    val filename = File(URI(updateInfo.apk_url).path).name
                    download(context, filename, updateInfo)
                }
                dialog.dismiss()
            }
            val close = view.findViewById<ImageView>(R.id.iv_close)
            close.setOnClickListener {
                // A mandatory update leaves no way to keep using the app: closing ends the process
                // once dismissal has saved the record.
                if (updateInfo.must_update) {
                    dialog.dismiss()
                    System.exit(0)
                } else {
                    dialog.dismiss()
                }
            }
            dialog.show()
        }
    }

    private fun download(context: AppCompatActivity, fileName: String, updateInfo: UpdateInfo) {
        // The manifest asks for storage access up to Android 9 only; the file goes to the app's own folder.
        PermissionRer.with(context).request(*if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf() else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .subscribe { result ->
                if (result) {
                    // Runs on IO because the checksum reads the whole file.
                    GlobalScope.launch(Dispatchers.IO) {
                        val internal = ContextHolder.context.getDir("internal", MODE_PRIVATE)
                        val internalFile = File(internal, fileName)
                        // A file from an earlier attempt is installed directly if its MD5 matches
                        // the server hash, compared in lower case; otherwise it is deleted and
                        // fetched again.
                        if (internalFile.exists()) {
                            val md5 = Utils.getChecksum(internalFile, "MD5").lowercase(Locale.getDefault())
                            val hash = updateInfo.hash.lowercase(Locale.getDefault())
                            if (md5 == hash) {
                                install(internalFile)
                            } else {
                                internalFile.delete()
                                download(updateInfo.apk_url, fileName, updateInfo.hash)
                            }
                        } else {
                            download(updateInfo.apk_url, fileName, updateInfo.hash)
                        }
                    }
                } else {
                    Toast.makeText(
                        context,
                        R.string.permissions_tips,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }

    /**
     * Shows a start toast on the UI thread of the current activity, then asks DownloadManager for
     * the file.
     */
    private fun download(url: String, fileName: String, hash: String) {
        ActivityProvider.getCurrentActivity()?.runOnUiThread {
            ActivityProvider.getCurrentActivity()?.apply {
                Toast.makeText(this, R.string.download_start, Toast.LENGTH_SHORT).show()
            }
        }
        DownloadManager.instance.downloadInternalFile(url, fileName) { task ->
            val onFailed = {
                ActivityProvider.getCurrentActivity()?.apply {
                    Toast.makeText(this, R.string.download_error, Toast.LENGTH_SHORT).show()
                }
            }
            // Installs only when the file exists and its MD5 equals the expected hash, compared in
            // lower case; any other outcome shows the error toast.
            if (task.file == null || !task.file!!.exists()) {
                onFailed()
            } else {
                val file = task.file
                if (file == null || Utils.getChecksum(file, "MD5")
                        .lowercase(Locale.getDefault()) != hash.lowercase(Locale.getDefault())
                ) {
                    onFailed()
                } else {
                    install(file)
                }
            }
        }
    }

    /**
     * Hands the APK to the system installer through a view intent with the APK MIME type.
     */
    internal fun install(file: File) {
        try {
            val context = ContextHolder.context
            val intent = Intent(Intent.ACTION_VIEW)
            val type = "application/vnd.android.package-archive"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //兼容android7.0 使用共享文件的形式
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // This authority must match the FileProvider declared for the app, or
                // getUriForFile throws.
                val authority = context.packageName + ".file.provider"
                val contentUri = FileProvider.getUriForFile(context, authority, file)
                intent.setDataAndType(contentUri, type)
            } else {
                intent.setDataAndType(Uri.fromFile(file), type)
            }
            // NEW_TASK is needed when an activity is started from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Any failure, such as no installer or a provider mismatch, goes to the crash report
            // service, and the user sees nothing.
            CrashReport.postCatchedException(e)
        }
    }
}
