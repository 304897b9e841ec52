/*
 * Download settings screen with a switch for using the system downloader and an editable limit on
 * how many OkDownload tasks run at once. On view creation the current limit is read by reflection
 * from the dispatcher and kept in count. The dialog writes a new limit to the dispatcher's static
 * setter and to SharedPreferenceBrowserStorage. setCount keeps the field and the label in step, so
 * it needs the view to exist.
 */
package com.misaren.fbrowser.ui.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher
import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.base.BaseFragment
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage

class SettingDownloadFragment: BaseFragment() {

    private val storage: SharedPreferenceBrowserStorage = SharedPreferenceBrowserStorage.getInstance()
    /**
     * The dialog starts from this value if the reflective read below fails; otherwise it is
     * replaced by the dispatcher's current limit.
     */
    private var count: Int = 5

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting_download, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        requireView().findViewById<SwitchMaterial>(R.id.switch_down_type).isChecked = storage.downloadUseSystem
        // As on the other settings screens, isPressed limits writes to real user taps.
        requireView().findViewById<SwitchMaterial>(R.id.switch_down_type).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                storage.downloadUseSystem = isChecked
            }
        }

        // Read the current limit from the dispatcher's private field
        try {
            val field = OkDownload.with().downloadDispatcher().javaClass.getDeclaredField("maxParallelRunningCount")
            field.isAccessible = true
            setCount(field.getInt(OkDownload.with().downloadDispatcher()))
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        requireView().findViewById<FrameLayout>(R.id.settings_max_running_count).setOnClickListener {
            showMaxParallelRunningCountDialog()
        }
    }

    /**
     * Updates both the remembered count and its label; requireView throws unless the fragment's
     * view exists, so call this only after onViewCreated.
     */
    fun setCount(count: Int) {
        this.count = count
        requireView().findViewById<TextView>(R.id.tv_max_running_count).text = count.toString()
    }

    private fun showMaxParallelRunningCountDialog() {
        val dialogView: View =
            View.inflate(requireActivity(), R.layout.dialog_download_max_running_count, null)
        val countField = dialogView.findViewById<TextInputLayout>(R.id.text_field_count)
        countField.editText!!.setText("$count")
        val dialog = MaterialAlertDialogBuilder(requireActivity())
            .setView(dialogView)
            .setTitle(R.string.download_max_running_count)
            .setPositiveButton(android.R.string.yes, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Replacing the positive button's listener after show() stops the automatic dismiss, so
        // the dialog closes only through the explicit dismiss below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Blank input shows a toast and returns without dismissing, leaving the dialog open
            // for correction.
            if (countField.editText!!.text.isBlank()) {
                Toast.makeText(
                    requireActivity(),
                    R.string.error_number_is_empty,
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // Entering 3 sets count and the label to 3; that same value then goes to the
            // dispatcher's static limit and to the stored preference, in that order.
            setCount(countField.editText!!.text.toString().toInt())
            DownloadDispatcher.setMaxParallelRunningCount(count)
            storage.downloadMaxParallelRunningCount = count
            dialog.dismiss()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = SettingDownloadFragment()
    }

}
