/*
 * Registers the WebsiteSearchItem row type with the adapter DSL. Rows use the item_bookmark
 * layout, a click-listener installer and SearchItemBinder, and both get this builder so they can
 * reach the fragment.
 */
package com.misaren.fbrowser.ui.bookmark

import com.github.nukc.recycleradapter.dsl.BuilderDsl
import com.github.nukc.recycleradapter.dsl.ProviderDsl
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.WebsiteSearchItem

class SearchItemBuilder(val fragment: WebsiteFragment) : (BuilderDsl) -> Unit {
    override fun invoke(builder: BuilderDsl) {
        builder.builder.register(ProviderDsl(WebsiteSearchItem::class.java).apply {
            res(R.layout.item_bookmark, SearchItemListeners(this@SearchItemBuilder))
            bind(SearchItemBinder(this@SearchItemBuilder))
        }.build())
    }
}
