/*
 * Installs a SearchItemClickListener on each bound row's itemView. It passes itself so the
 * listener can reach the fragment and its view model.
 */
package com.misaren.fbrowser.ui.bookmark

import com.github.nukc.recycleradapter.dsl.ViewHolderDsl
import com.misaren.fbrowser.data.model.WebsiteSearchItem

class SearchItemListeners(val builder: SearchItemBuilder) :
    (ViewHolderDsl<WebsiteSearchItem>) -> Unit {
    override fun invoke(holder: ViewHolderDsl<WebsiteSearchItem>) {
        with(holder) {
            itemView.setOnClickListener(SearchItemClickListener(this@SearchItemListeners, this))
        }
    }
}
