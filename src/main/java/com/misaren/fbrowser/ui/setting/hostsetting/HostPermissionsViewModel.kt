package com.misaren.fbrowser.ui.setting.hostsetting

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.ui.base.BaseViewModel

import kotlinx.coroutines.launch

class HostPermissionsViewModel : BaseViewModel() {
    private var page: Int = 0
    /** Hosts deleted from the loaded pages: each moves the rows after it, and the next page, up one. */
    private var deleted = 0
    val size = 20
    /**
     * Each post holds only the page just loaded, not the whole list.
     */
    val notifyAdd = MutableLiveData<List<String>>()

    fun loadHosts() {
        // Bumped before the query, so the first call reads offset 0 and, with no host deleted, the
        // third reads rows 40 to 59.
        page++
        viewModelScope.launch {
            AppDatabase.getInstance().hostPermissionsDao().apply {
                // page is 1-based, so the offset of the current page starts at (page - 1) * size,
                // less the hosts deleted since
                notifyAdd.postValue(loadHosts(size * (page - 1) - deleted, size))
            }
        }
    }

    /** A new list (the screen was recreated, the view model kept) pages again from the first page. */
    fun restart() {
        page = 0
        deleted = 0
    }

    fun deleteHost(host: String) {
        viewModelScope.launch {
            AppDatabase.getInstance().hostPermissionsDao().deleteHost(host)
            deleted++
        }
    }

    fun deleteAll() {
        viewModelScope.launch {
            AppDatabase.getInstance().hostPermissionsDao().deletes()
        }
    }



}
