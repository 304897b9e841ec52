package com.misaren.fbrowser.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.misaren.fbrowser.R
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
import com.misaren.fbrowser.ui.MainActivity
import com.misaren.fbrowser.ui.guide.GuideActivity
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage

/**
 * The user agreement and privacy policy consent shown on the first start. Agreeing stores it and
 * goes on, to the guide when this version's guide has not been shown yet; refusing closes the app.
 */
class AgreeBottomSheetDialog : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the two buttons close it.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_agree, container, false)

    override fun onStart() {
        super.onStart()
        // Both buttons in sight, also on a short screen.
        (dialog as BottomSheetDialog).behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btn_agree).setOnClickListener {
            val activity = requireActivity()
            SharedPreferenceBrowserStorage.getInstance().agreeUserAgreement = true
            val versionCode = PackageInfoCompat.getLongVersionCode(
                activity.packageManager.getPackageInfo(activity.packageName, 0)
            ).toInt()
            val instructions = SharedPreferenceInstructionStorage.getInstance()
            if (instructions.guideVersionCode < versionCode) {
                instructions.guideVersionCode = versionCode
                activity.startActivity(Intent(activity, GuideActivity::class.java))
            } else {
                MainActivity.start(activity)
            }
            dismiss()
            activity.finish()
        }
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dismiss()
            requireActivity().finish()
        }
    }
}
