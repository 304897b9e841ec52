package com.misaren.fbrowser.utils

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.misaren.fbrowser.view.WebBottomSheetFragment

object BottomSheetHelper {

    /**
     * Show an in-app web sheet.
     * @param manager FragmentManager used to show the sheet
     */
    fun showWebSheet(manager: FragmentManager, title: String, url: String) {
        val sheet = WebBottomSheetFragment()
        // Passed as arguments so the title and url survive the fragment being recreated.
        val args = Bundle().apply {
            putString("title", title)
            putString("url", url)
        }
        sheet.arguments = args
        // The tag lets this sheet be looked up later through the manager.
        sheet.show(manager, "webBottomSheet")
    }
}
