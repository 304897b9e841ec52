/*
 * Loads short videos page by page and the category list through Retrofiter.api, wrapping each call
 * in fetch, which yields a Result. Observers learn the outcome through LiveData: items receives
 * each fetched page, notifyTabRefresh fires after categories change, and failed signals any error.
 */
package com.misaren.fbrowser.ui.shortvideo

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.misaren.fbrowser.data.model.ShortVideo
import com.misaren.fbrowser.data.model.ShortVideoCategory
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.ui.base.BaseViewModel
import kotlinx.coroutines.launch

class ShortVideoListViewModel : BaseViewModel() {

    private var page = 0
    val categories = mutableListOf(
        ShortVideoCategory(null, "全部"))
    val items = MutableLiveData<List<ShortVideo>>()
    val notifyTabRefresh = MutableLiveData<Unit>()
    val failed = MutableLiveData<Unit>()

    fun load(categoryId: Int?) {
        viewModelScope.launch {
            // The counter goes up before the request, so the first call asks for page 1 and the
            // next for page 2, each with 18 items.
            page++
            val res = fetch { Retrofiter.api.getShortVideos(18, page, categoryId) }
            if (res.isSuccess) {
                items.postValue(res.getOrThrow())
            } else {
                // roll back so the same page is requested again next time
                page--
                failed.postValue(Unit)
            }
        }
    }

    fun loadCategories() {
        viewModelScope.launch {
            fetch { Retrofiter.api.getShortVideoCategories() }
                .onSuccess {
                    // A null body adds nothing, but the tabs are still told to refresh.
                    it?.let(categories::addAll)
                    notifyTabRefresh.postValue(Unit)
                }
                .onFailure { failed.postValue(Unit) }
        }
    }
}
