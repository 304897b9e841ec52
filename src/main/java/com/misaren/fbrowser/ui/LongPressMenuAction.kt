/*
 * Runs the chosen item of the long-press context menu. The items open a link in a tab, copy it,
 * show page info, save or view an image, or start text selection. The target passed to invoke wins
 * over the action's page url where both could apply, and the image items do nothing without a
 * target.
 */
package com.misaren.fbrowser.ui

import android.view.MenuItem
import android.view.MotionEvent

import com.misaren.fbrowser.R
import com.misaren.fbrowser.download.DownloadHelper
import com.misaren.fbrowser.utils.FilenameUtils
import com.misaren.fbrowser.utils.Utils

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.net.URI

internal class LongPressMenuAction(
    val activity: MainActivity,
    val url: String,
    private val event: MotionEvent
) :
    (MenuItem, String?) -> Boolean {

    override fun invoke(menuItem: MenuItem, targetUrl: String?): Boolean {
        when (menuItem.itemId) {
            R.id.menu_new_tab_open -> activity.tabsContainer.newTab(activity, targetUrl ?: url)
            R.id.menu_new_tab_open_background -> activity.tabsContainer.newTab(
                activity,
                targetUrl ?: url,
                false,
                true
            )
            R.id.menu_copy_url -> Utils.copyText(activity, targetUrl ?: url)
            // The dialog always shows the page url rather than the target, and its copy button
            // copies that same url.
            R.id.menu_web_page_info -> {
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.web_page_info)
                    .setMessage(
                        activity.getString(
                            R.string.web_page_title_url,
                            activity.currentWebView?.title,
                            url
                        )
                    )
                    .setPositiveButton(R.string.web_page_copy_url,
                        CopyUrlClickListener(this)
                    )
                    .setNegativeButton(R.string.web_page_cancel, null)
                    .show()
            }
            R.id.menu_save_image -> {
                if (targetUrl != null) {
                    val fileName = try {
                        val uri = URI(targetUrl)
                        val path = uri.path
                        File(path).name
                    } catch (e: Exception) {
                        FilenameUtils.getName(targetUrl)
                    }
                    // A name without any dot gets .webp, so cat becomes cat.webp while cat.png
                    // stays unchanged.
                    val mName = if (fileName.indexOf(".") == -1) "$fileName.webp" else fileName
                    DownloadHelper.download(activity, targetUrl, mName, null, "image/*")
                }
            }
            R.id.menu_view_image -> {
                if (targetUrl != null) activity.currentWebView?.loadUrl(targetUrl)
            }
            R.id.menu_free_copy -> {
                // The coordinates come from the touch event that opened this menu.
                activity.currentWebView?.selectText(event.x, event.y)
            }
        }
        // Returns false for every item.
        return false
    }
}
