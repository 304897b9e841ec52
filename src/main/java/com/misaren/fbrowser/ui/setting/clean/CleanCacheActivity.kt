/*
 * Shows a checklist of seven clearable data categories, lets the user tick some, and passes the
 * ticked ones to the view model when the button is pressed. One items list, built in onCreate, is
 * shared by the adapter, the button handler and the size observers. The observers change its
 * entries in place and redraw only the affected row. The three cache-size calculations are posted
 * to the recycler view's message queue instead of running directly in onCreate. The loading
 * LiveData shows or hides a dialog that is created once and reused.
 */
package com.misaren.fbrowser.ui.setting.clean

import android.os.Bundle
import android.widget.CheckBox
import android.widget.Toast
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.nukc.recycleradapter.dsl.setup
import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.view.LoadingDialog
import kotlinx.android.synthetic.main.activity_clean_cache.*

class CleanCacheActivity: BaseActivity() {
    // Null until the first showLoading, so an earlier dismissLoading does nothing.
    private var loadingDialog: LoadingDialog? = null
    private val viewModel by viewModels<CleanCacheViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clean_cache)
        setupToolbar(toolbar)


        val items = listOf(
            CleanItem(R.string.clean_item_search_record),
            CleanItem(R.string.clean_item_account_password),
            CleanItem(R.string.clean_item_cookies),
            CleanItem(R.string.clean_item_histories),
            CleanItem(R.string.clean_item_web_cache),
            CleanItem(R.string.clean_item_image_cache),
            CleanItem(R.string.clean_item_other_cache)
        )

        recycler_view.setup(LinearLayoutManager(this)) {
            renderItem<CleanItem> {
                res(R.layout.item_clean_cache) {
                    containerView.findViewById<CheckBox>(R.id.checkbox)
                        .setOnCheckedChangeListener { buttonView, isChecked ->
                            // only user-initiated toggles change the selection
                            if (buttonView.isPressed) {
                                data.selected = isChecked
                            }
                        }
                }
                bind {
                    // Setting isChecked here also fires the listener, but the view is not pressed,
                    // so nothing is written back to data.
                    containerView.findViewById<CheckBox>(R.id.checkbox).isChecked = data.selected
                    // Once a size has arrived the label reads title plus size in parentheses, such
                    // as "Image cache(12 MB)"; before that it shows only the title.
                    if(data.totalSize != null) {
                        containerView.findViewById<CheckBox>(R.id.checkbox).text =
                            "${getString(data.titleRes)}(${data.totalSize})"
                    }else {
                        containerView.findViewById<CheckBox>(R.id.checkbox).setText(data.titleRes)
                    }
                }
            }
        }.refresh(items)


        btn_action.setOnClickListener {
            // Ticked items keep their display order; if none is ticked, a toast is shown and the
            // view model is not called.
            val selectedItems = mutableListOf<CleanItem>()
            items.forEach {
                if (it.selected) {
                    selectedItems.add(it)
                }
            }
            if (selectedItems.isEmpty()) {
                Toast.makeText(this, R.string.please_select_clear_item, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            viewModel.action(selectedItems)
        }

        // True shows the dialog; false shows the finished toast and hides it.
        viewModel.loading.observe(this) {
            if(it) {
                showLoading()
            }else {
                Toast.makeText(this, R.string.clean_finished, Toast.LENGTH_SHORT).show()
                dismissLoading()
            }
        }

        // Each size result finds its row by matching the title resource id.
        viewModel.sizeImage.observe(this) {
            changeTotalSize(items, R.string.clean_item_image_cache, it)
        }
        viewModel.sizeOther.observe(this) {
            changeTotalSize(items, R.string.clean_item_other_cache, it)
        }
        viewModel.sizeWeb.observe(this) {
            changeTotalSize(items, R.string.clean_item_web_cache, it)
        }


        recycler_view.post {
            viewModel.calculateImageCacheSize()
            viewModel.calculateOtherCacheSize()
            viewModel.calculateWebCacheSize()
        }
    }

    // Dismisses the dialog before teardown so it does not outlive the activity window.
    override fun onDestroy() {
        dismissLoading()
        super.onDestroy()
    }

    private fun showLoading() {
        if(loadingDialog == null) {
            loadingDialog = LoadingDialog.Builder(this).create()
        }
        loadingDialog?.show()
    }
    private fun dismissLoading() {
        loadingDialog?.dismiss()
    }

    private fun changeTotalSize(
        items: List<CleanItem>,
        @StringRes titleRes: Int,
        totalSize: String
    ) {
        // The index is used as the adapter position, since items was passed to refresh in this
        // order; -1 means no row matched and nothing changes.
        val updatePos = items.indexOfFirst { it.titleRes == titleRes }
        if (updatePos > -1) {
            items[updatePos].totalSize = totalSize
            recycler_view.adapter?.notifyItemChanged(updatePos)
        }
    }
}
