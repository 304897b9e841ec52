/*
 * Enables the no-more view on a LoadMoreWrapper and attaches a listener that loads more by
 * searching with the input field's text.
 */
package com.misaren.fbrowser.ui.bookmark

import com.github.nukc.LoadMoreWrapper.LoadMoreWrapper

class SearchLoadMoreConfig(val fragment: WebsiteFragment) :
    (LoadMoreWrapper) -> Unit {
    override fun invoke(wrapper: LoadMoreWrapper) {
        wrapper.setShowNoMoreEnabled(true)
        wrapper.setListener(SearchLoadMoreListener(this))
    }
}
