/*
 * Answers each load-more request from the wrapper by calling the fragment view model's loadData.
 */
package com.misaren.fbrowser.ui.bookmark

import com.github.nukc.LoadMoreWrapper.LoadMoreAdapter

internal class LazyLoadListener(private val initializer: LazyLoadInitializer) : LoadMoreAdapter.OnLoadMoreListener {

    override fun onLoadMore(enabled: LoadMoreAdapter.Enabled) {
        initializer.fragment.viewModel.loadData()
    }
}
