package com.misaren.fbrowser.ui.setting.hostsetting

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.HostOpenSchemePrompt
import com.misaren.fbrowser.ui.base.BaseViewModel
import kotlinx.coroutines.launch

class HostOpenSchemeViewModel: BaseViewModel() {
    private var page = 0
    /** Rows deleted from the loaded pages: each moves the rows after it, and the next page, up one. */
    private var deleted = 0
    val size = 20
    val notifyAdd = MutableLiveData<List<HostOpenSchemePrompt>>()

    fun load() {
        // Each call advances one page of size rows.
        page++
        viewModelScope.launch {
            // Offset is size*(page-1) less the rows deleted since: with none deleted, the first
            // call reads rows 0-19 and the third reads rows 40-59.
            val list = AppDatabase.getInstance().hostOpenSchemePromptDao().load(size*(page-1) - deleted, size)
            // Only this page's rows are posted, so an observer has to append them to earlier
            // pages.
            notifyAdd.postValue(list)
        }
    }

    /** A new list (the screen was recreated, the view model kept) pages again from the first page. */
    fun restart() {
        page = 0
        deleted = 0
    }

    fun update(item: HostOpenSchemePrompt) {
        viewModelScope.launch {
            AppDatabase.getInstance().hostOpenSchemePromptDao().update(item)
        }
    }

    fun delete(item: HostOpenSchemePrompt) {
        viewModelScope.launch {
            AppDatabase.getInstance().hostOpenSchemePromptDao().delete(item)
            deleted++
        }
    }

    fun deleteAll() {
        viewModelScope.launch {
            AppDatabase.getInstance().hostOpenSchemePromptDao().deletes()
        }
    }
}
