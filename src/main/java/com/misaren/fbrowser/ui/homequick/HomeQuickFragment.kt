package com.misaren.fbrowser.ui.homequick

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.misaren.fbrowser.R

/**
 * The sheet where the user types a home-quick entry of their own: it holds the add-quick form.
 */
class HomeQuickFragment : BottomSheetDialogFragment() {

    companion object {
        fun newInstance() = HomeQuickFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_quick, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated sheet gets its form back from the fragment manager.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.layout_home_quick, HomeAddQuickFragment()).commit()
        }
    }
}
