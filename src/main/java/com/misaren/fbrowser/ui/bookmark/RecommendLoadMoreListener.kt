/*
 * Answers each load-more request by calling getRecommendWebsite on the view model of the config's
 * fragment.
 */
package com.misaren.fbrowser.ui.bookmark

import com.github.nukc.LoadMoreWrapper.LoadMoreAdapter

class RecommendLoadMoreListener(private val config: RecommendLoadMoreConfig) : LoadMoreAdapter.OnLoadMoreListener {
    override fun onLoadMore(enabled: LoadMoreAdapter.Enabled) {
        config.fragment.viewModel.getRecommendWebsite()
    }
}
