package com.misaren.fbrowser.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.fbrowser.R

/**
 * Whether the system download manager (com.android.providers.downloads) may be used; when the user
 * has disabled it, asks to enable it and leads to its settings page.
 */
object DownloadManagerResolver {
    private const val DOWNLOAD_MANAGER_PACKAGE = "com.android.providers.downloads"

    fun resolve(context: Context): Boolean {
        val state = context.packageManager.getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE)
        val enabled = state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
            state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
            state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
        if (!enabled) {
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.title_please_enable_download_manager)
                .setMessage(R.string.msg_please_enable_download_manager)
                .setPositiveButton(android.R.string.ok) { dialog, which -> enableDownloadManager(context, dialog, which) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        return enabled
    }

    /** Opens the download manager's app-details page, or the app list where that page is missing. */
    fun enableDownloadManager(context: Context, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        try {
            context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$DOWNLOAD_MANAGER_PACKAGE")))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
        }
    }
}
