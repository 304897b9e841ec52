/*
 * Dialog button listener that copies the action's page url, never a link target, to the clipboard,
 * whichever button was pressed.
 */
package com.misaren.fbrowser.ui

import android.content.DialogInterface

import com.misaren.fbrowser.utils.Utils

internal class CopyUrlClickListener(private val action: LongPressMenuAction) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        this.action.let {
            Utils.copyText(
                it.activity,
                it.url
            )
        }
    }
}
