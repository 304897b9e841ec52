/*
 * Loads more search results by running searchWebsite again with the trimmed text of the fragment's
 * et_input field.
 */
package com.misaren.fbrowser.ui.bookmark

import android.text.TextUtils
import android.widget.EditText
import com.github.nukc.LoadMoreWrapper.LoadMoreAdapter
import com.misaren.fbrowser.R

class SearchLoadMoreListener(private val config: SearchLoadMoreConfig) : LoadMoreAdapter.OnLoadMoreListener {
    override fun onLoadMore(enabled: LoadMoreAdapter.Enabled) {
        // view!! throws if the fragment currently has no view.
        val input = config.fragment.view!!.findViewById<EditText>(R.id.et_input).text.toString()
        // Whitespace-only input skips the request, so blank queries never reach the view model.
        if (!TextUtils.isEmpty(input.trim())) {
            config.fragment.viewModel.searchWebsite(config.fragment.view!!.findViewById<EditText>(R.id.et_input).text.toString().trim(), true)
        }
    }
}
