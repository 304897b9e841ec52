/*
 * Handles a custom action-mode menu item by running the activity's copy action on the current
 * selection. After 200 ms it opens the clipboard text as a URL or search word.
 */
package com.misaren.fbrowser.ui

import android.content.ClipboardManager
import android.content.Context
import android.view.ActionMode
import android.view.MenuItem

import com.misaren.fbrowser.R
import com.misaren.fbrowser.view.theme.ThemeConstraintLayout

internal class ActionModeMenuItemListener(
    val activity: MainActivity,
    private val mode: ActionMode
) : MenuItem.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // If the activity has no copy action id, nothing is copied or opened, but the click is
        // still reported as handled.
        this.activity.copyActionMenuId?.let {
            this.mode.menu.performIdentifierAction(it, 0)
            val cm =
                this.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            this.activity.findViewById<ThemeConstraintLayout>(R.id.layout_root)
                .postDelayed(ActionModeCopyRunnable(cm, this), 200)
        }

        return true
    }
}
