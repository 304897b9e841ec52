/*
 * Reads a host's permission records from the app database in pages of 20, posting each page to
 * observers, and runs updates and deletes in coroutines tied to the view model's scope.
 */
package com.misaren.fbrowser.ui.setting.hostsetting

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.HostPermissions
import com.misaren.fbrowser.ui.base.BaseViewModel

import kotlinx.coroutines.launch

class HostPermissionsDetailViewModel: BaseViewModel() {
    private var page = 0
    val size = 20

    val notifyAdd = MutableLiveData<List<HostPermissions>>()

    fun load(host: String) {
        // Each call advances the page before querying, so the third call reads offset 20 * (3 - 1)
        // = 40; page is never reset here.
        page++
        viewModelScope.launch {
            // Pages are 1-based, so the first page starts at offset 0
            val list = AppDatabase.getInstance().hostPermissionsDao().load(host, size * (page - 1), size)
            notifyAdd.postValue(list)
        }
    }

    fun update(item: HostPermissions) {
        viewModelScope.launch {
            AppDatabase.getInstance().hostPermissionsDao().update(item)
        }
    }

    fun delete(item: HostPermissions) {
        viewModelScope.launch {
            AppDatabase.getInstance().hostPermissionsDao().delete(item)
        }
    }

    fun deleteHost(host: String) {
        viewModelScope.launch {
            AppDatabase.getInstance().hostPermissionsDao().deleteHost(host)
        }
    }
}
