/*
 * Dismisses the given bottom-sheet dialog on any click of the view it is attached to.
 */
package com.misaren.fbrowser.ui.bookmark

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class MenuCancelClickListener(private val dialog: BottomSheetDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
