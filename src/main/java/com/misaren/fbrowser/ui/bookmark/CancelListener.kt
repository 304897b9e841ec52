/*
 * Dismisses the given dialog when the view it is attached to is clicked.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class CancelListener constructor(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
