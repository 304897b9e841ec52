package com.misaren.fbrowser.ui

import android.content.ClipboardManager

internal class ActionModeCopyRunnable(
    private val cm: ClipboardManager?,
    private val listener: ActionModeMenuItemListener
) :
    Runnable {

    override fun run() {
        try {
            // Only the first clip item is read; any exception, such as from an empty clip, is
            // printed and dropped.
            // A clip item without text, such as an image or a URI, opens nothing.
            cm?.primaryClip?.getItemAt(0)?.text?.let { listener.activity.enterUrlOrWord(it.toString()) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
