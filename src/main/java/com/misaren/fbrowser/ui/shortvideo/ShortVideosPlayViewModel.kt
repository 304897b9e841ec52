/*
 * Backs a short-video player screen: it loads further pages of videos and per-item full details
 * from the remote API, reports plays and views, and stores play records locally. Each call
 * launches a coroutine in viewModelScope, and results reach observers only through the items and
 * fulls LiveData.
 */
package com.misaren.fbrowser.ui.shortvideo

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.ShortVideo
import com.misaren.fbrowser.data.model.ShortVideoPlayRecord
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.ui.base.BaseViewModel
import com.misaren.fbrowser.utils.LogHelper
import kotlinx.coroutines.launch

class ShortVideosPlayViewModel : BaseViewModel() {

    // Guards against starting a second page load while one is running.
    private var loading: Boolean = false

    /**
     * Pairs the position passed to getFullItems with the fetched data, so the observer can tell
     * which item the result belongs to.
     */
    val fulls: MutableLiveData<ShortVideoFullsWrapper> = MutableLiveData()

    fun getFullItems(id: Int, position: Int) {
        viewModelScope.launch {
            val result = fetch { Retrofiter.api.getShortVideoFulls(id) }
                .getOrNull()
            // A failed fetch gives null, so nothing is posted and observers see no error.
            result?.let { fulls.postValue(ShortVideoFullsWrapper(position, it)) }
        }
    }

    val items: MutableLiveData<List<ShortVideo>> = MutableLiveData()

    fun plays(id: Int) {
        viewModelScope.launch {
            request { Retrofiter.api.shortVideoPlays(id) }
        }
    }

    fun views(id: Int) {
        viewModelScope.launch {
            request { Retrofiter.api.shortVideoViews(id) }
        }
    }

    fun loadNext(maxId: Int) {
        // A call made while a load is running is dropped, not queued.
        if (loading) return
        loading = true
        viewModelScope.launch {
            val result = fetch { Retrofiter.api.getShortVideos(18, 1, null, maxId) }
            if (result.isSuccess) {
                result.getOrNull()?.let { items.postValue(it) }
            }
            // Cleared after success or failure, so the next call can load again.
            loading = false
        }
    }

    fun saveRecord(item: ShortVideo) {
        viewModelScope.launch {
            val record =
                ShortVideoPlayRecord(
                    0,
                    item.id,
                    item.title,
                    item.url,
                    item.cover
                )
            val id = AppDatabase.getInstance().shortVideoDao()
                .insertPlayRecord(record)
            LogHelper.e("xxx", id)
        }
    }
}
