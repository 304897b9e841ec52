/*
 * Holds browsing-history state for a screen. loadHistories pulls the next page of 20 rows into
 * histories, deletes wipes all history and then signals clear, and delete removes the given rows
 * without refreshing histories.
 */
package com.misaren.fbrowser.ui.bookmark

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.BrowsingHistory

import kotlinx.coroutines.launch

class HistoryViewModel : ViewModel() {

    var page: Int = 0

    private val appDatabase: AppDatabase by lazy { AppDatabase.getInstance() }

    var addModel: Boolean = false
    val histories = MutableLiveData<List<BrowsingHistory>>()
    
    val clear = MutableLiveData<Unit>()

    fun loadHistories() {
        viewModelScope.launch {
            val lists =
                appDatabase.historyDao().loadHistories((++page - 1) * 20, 20)
            if (!addModel) {
                histories.value = lists
            } else {
                lists.forEach { it.isHomeQuick = appDatabase.homeQuickDao().exist(it.url) > 0 }
                histories.value = lists
            }
        }
    }

    fun deletes() {
        viewModelScope.launch {
            appDatabase.historyDao().delete()
            clear.value = Unit
        }
    }
    
    fun delete(vararg history: BrowsingHistory) {
        viewModelScope.launch {
            appDatabase.historyDao().deleteHistory(*history)
        }
    }

}
