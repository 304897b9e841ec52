package com.misaren.fbrowser.ui.navigation

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.misaren.fbrowser.data.model.UrlCategory
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.ui.base.BaseViewModel
import kotlinx.coroutines.launch

class NavigationViewModel : BaseViewModel() {

    /**
     * Observers read this list after notifyTabRefresh fires, because both signals carry only Unit.
     */
    val categories = mutableListOf<UrlCategory>()
    val notifyTabRefresh = MutableLiveData<Unit>()
    val failed = MutableLiveData<Unit>()

    fun getCategories() {
        viewModelScope.launch {
            val result = fetch { Retrofiter.api.getNavigationCategories() }
            if (result.isSuccess) {
                // A successful result with a null body still signals a refresh and leaves
                // categories unchanged. A new list replaces the one loaded before (the view model
                // outlives a recreated screen, which asks again).
                result.getOrNull()?.let { categories.clear(); categories.addAll(it) }
                notifyTabRefresh.postValue(Unit)
            } else {
                failed.postValue(Unit)
            }
        }
    }
}
