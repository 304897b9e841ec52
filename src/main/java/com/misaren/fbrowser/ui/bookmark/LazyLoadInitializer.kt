/*
 * Stores the load-more wrapper on the fragment and turns on its no-more indicator. It also sets a
 * listener that asks the view model for the next data.
 */
package com.misaren.fbrowser.ui.bookmark

import com.github.nukc.LoadMoreWrapper.LoadMoreWrapper

internal class LazyLoadInitializer(val fragment: BookmarkFragment) : (LoadMoreWrapper) -> Unit {

    override fun invoke(wrapper: LoadMoreWrapper) {
        fragment.loadMoreWrapper = wrapper
        with(fragment.loadMoreWrapper) {
            setShowNoMoreEnabled(true)
            setListener(
                LazyLoadListener(this@LazyLoadInitializer)
            )
        }
    }
}
