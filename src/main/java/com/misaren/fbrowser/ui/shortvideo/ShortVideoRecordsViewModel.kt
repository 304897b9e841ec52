package com.misaren.fbrowser.ui.shortvideo

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.ShortVideo
import com.misaren.fbrowser.ui.base.BaseViewModel

import kotlinx.coroutines.launch

class ShortVideoRecordsViewModel : BaseViewModel() {

    /**
     * Counts pages already requested; load() advances it before querying, so the first call reads
     * page 1.
     */
    private var page = 0

    /** Records deleted from the loaded pages: each moves the rows after it, and the next page, up one. */
    private var deleted = 0

    val items = MutableLiveData<List<ShortVideo>>()

    fun load() {
        // Page n reads 18 rows from offset (n - 1) * 18 less the records deleted since, e.g. with
        // none deleted the third call reads rows 36 to 53.
        page++
        viewModelScope.launch {
            val dao = AppDatabase.getInstance().shortVideoDao()
            // 18 records per page
            val list = dao.loadPlayRecords((page - 1) * 18 - deleted, 18).map { record ->
                ShortVideo(record.svid, record.title, record.url, "", record.create_time
                        ?: "", record.cover, null)
            }
            // Posts only the rows of this page, not the running list, so the observer must append.
            items.postValue(list)
        }
    }

    /** A new list (the screen was recreated, the view model kept) pages again from the first page. */
    fun restart() {
        page = 0
        deleted = 0
    }

    fun clean() {
        viewModelScope.launch {
            val dao = AppDatabase.getInstance().shortVideoDao()
            dao.deleteAllPlayRecord()
        }
    }

    fun delete(id: Int, createTime: String) {
        viewModelScope.launch {
            val dao = AppDatabase.getInstance().shortVideoDao()
            dao.delete(id, createTime)
            deleted++
        }
    }

}
