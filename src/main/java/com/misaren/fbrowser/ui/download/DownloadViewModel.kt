/*
 * Loads the download list on an IO coroutine, resolves app info for APK entries, and hands the
 * result to observers through LiveData. The load method posts the whole list to notifyRefresh, and
 * nextPage posts the next batch from DownloadManager to notifyAdd. Both set isLoading on entry and
 * clear it after posting, so nextPage does nothing while either one is running.
 */
package com.misaren.fbrowser.ui.download

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.misaren.fbrowser.download.DownloadItem
import com.misaren.fbrowser.download.DownloadManager
import com.misaren.fbrowser.download.FileMimeTypeHelper
import com.misaren.fbrowser.ui.base.BaseViewModel
import com.misaren.fbrowser.utils.ContextHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadViewModel : BaseViewModel() {
    private var isLoading = false
    val notifyRefresh = MutableLiveData<List<DownloadItem>>()
    val notifyAdd = MutableLiveData<List<DownloadItem>>()

    fun load() {
        isLoading = true
        viewModelScope.launch(Dispatchers.IO) {
            val items = DownloadManager.instance.items
            items.forEach {
                // Only items that FileMimeTypeHelper reports as APKs get appInfo called, here on
                // the IO thread, before the list reaches observers.
                if (FileMimeTypeHelper.isApk(it)) {
                    it.appInfo(ContextHolder.context)
                }
            }
            notifyRefresh.postValue(items)
            isLoading = false
        }
    }

    fun nextPage() {
        if (isLoading) {
            return
        }
        // Set before the coroutine starts, as in load, so a second call right after this one is ignored.
        isLoading = true
        viewModelScope.launch(Dispatchers.IO) {
            val list = DownloadManager.instance.loadNextPage()
            list.forEach {
                if (FileMimeTypeHelper.isApk(it)) {
                    it.appInfo(ContextHolder.context)
                }
            }
            notifyAdd.postValue(list)
            isLoading = false
        }
    }
}
