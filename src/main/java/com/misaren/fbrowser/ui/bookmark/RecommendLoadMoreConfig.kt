/*
 * Enables the no-more view on a LoadMoreWrapper and attaches a listener that pages the
 * recommended-website list.
 */
package com.misaren.fbrowser.ui.bookmark

import com.github.nukc.LoadMoreWrapper.LoadMoreWrapper

class RecommendLoadMoreConfig(val fragment: WebsiteFragment) :
    (LoadMoreWrapper) -> Unit {
    override fun invoke(wrapper: LoadMoreWrapper) {
        wrapper.setShowNoMoreEnabled(true)
        wrapper.setListener(RecommendLoadMoreListener(this))
    }
}
