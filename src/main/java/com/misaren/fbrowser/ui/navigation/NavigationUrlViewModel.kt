/*
 * Loads navigation URLs for one category, 18 per request, and posts each page to items or posts a
 * signal to failed. page counts the pages that have loaded successfully. clickNavigation reports a
 * click from GlobalScope, so that request is not cancelled when the view model is cleared.
 */
package com.misaren.fbrowser.ui.navigation

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.misaren.fbrowser.data.model.UrlItem
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.ui.base.BaseViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NavigationUrlViewModel : BaseViewModel() {
    val items = MutableLiveData<List<UrlItem>>()
    val failed = MutableLiveData<Unit>()
    internal var page = 0

    fun load(categoryId: Int?) {
        viewModelScope.launch {
            // page is raised before the request, so the first call asks for page 1.
            page++
            val task = fetch { Retrofiter.api.getNavigationUrl(18, page, categoryId) }
            if (task.isFailure) {
                // roll the page back so the next load retries it
                page--
                failed.postValue(Unit)
            } else {
                // items holds only the latest page and does not add it to the earlier ones.
                items.postValue(task.getOrNull())
            }
        }
    }

    fun clickNavigation(urlId: Int) {
        GlobalScope.launch {
            request { Retrofiter.api.clickNavigation(urlId) }
        }
    }

}
