/*
 * Loads recommended website groups from the remote API and searches websites by merging remote
 * results with local bookmarks and history. Every entry is flagged with whether its url already
 * exists as a home quick link. Recommendations are published through result. The first page of a
 * search goes to notifySearchRefresh and each later page to notifySearchAdd. Paging state lives in
 * page and searchPage, which persist across calls.
 */
package com.misaren.fbrowser.ui.bookmark

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.WebsiteGroup
import com.misaren.fbrowser.data.model.WebsiteSearchItem
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.ui.base.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WebsiteViewModel : BaseViewModel() {

    internal val appDatabase by lazy { AppDatabase.getInstance() }

    var addModel: Boolean = false

    private val _result = MutableLiveData<List<WebsiteGroup>>()
    private val _notifySearchAdd = MutableLiveData<List<WebsiteSearchItem>>()
    private val _notifySearchRefresh = MutableLiveData<List<WebsiteSearchItem>>()
    /**
     * Counts recommendation loads; any value above zero makes later calls skip the request.
     */
    private var page = 0

    /**
     * Accumulates fetched groups, and this same list is what gets posted to result.
     */
    private val websiteData = mutableListOf<WebsiteGroup>()
    var result: LiveData<List<WebsiteGroup>> = _result
    var notifySearchAdd: LiveData<List<WebsiteSearchItem>> = _notifySearchAdd
    var notifySearchRefresh: LiveData<List<WebsiteSearchItem>> = _notifySearchRefresh

    private var searchJob: Job? = null
    private var searchPage = 0

    fun getRecommendWebsite() {
        // Recommendations are loaded only once
        if (page > 0) {
            // An empty list is still posted, so observers always receive a value.
            _result.postValue(emptyList())
            return
        }
        viewModelScope.launch {
            // Incremented before the request, so a failed or empty response still counts as the
            // single load.
            page += 1
            val response = fetch { Retrofiter.api.getWebsites() }
            if (!response.isSuccess) {
                _result.postValue(emptyList())
                return@launch
            }
            val websiteList = response.getOrNull()
            if (websiteList.isNullOrEmpty()) {
                _result.postValue(emptyList())
                return@launch
            }
            websiteList.forEach {
                it.urls?.forEach { website ->
                    website.recommend = it.id == 0
                    try {
                        // A failed lookup leaves isHomeQuick unchanged and moves on to the next
                        // url.
                        website.isHomeQuick = appDatabase.homeQuickDao().exist(website.url) > 0
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            websiteData.addAll(websiteList)
            _result.postValue(websiteData)
        }
    }

    fun searchWebsite(key: String?, isLoadMore: Boolean = false) {
        // Any unfinished previous search is cancelled before the new one starts.
        searchJob?.let { job ->
            if (!job.isCompleted) job.cancel()
        }
        if (!isLoadMore) searchPage = 0
        searchJob = viewModelScope.launch {
            // Incremented inside the coroutine, so a fresh search runs with searchPage 1, and each
            // load-more raises it by one.
            searchPage += 1
            val searchResultList = arrayListOf<WebsiteSearchItem>()
            // The remote search, capped at 50 results, runs only on a fresh search; load-more
            // pages add only local rows.
            if (!isLoadMore){
                val response = fetch { Retrofiter.api.searchWebsites(key!!, 50) }
                if (response.isSuccess) {
                    val websites = response.getOrNull()
                    if (!websites.isNullOrEmpty()){
                        websites.forEach {ws->
                            val item = WebsiteSearchItem(ws.title, ws.url, ws.icon)
                            item.isHomeQuick = appDatabase.homeQuickDao().exist(item.url) > 0
                            searchResultList.add(item)
                        }
                    }
                }
            }

            // Bookmarks and histories page five rows each from offset (searchPage - 1) * 5, so
            // page 1 reads rows 0–4 and page 3 reads rows 10–14; the key matches anywhere in title or url.
            val bookmarks = appDatabase.bookmarkDao().queryBookmarks("%$key%", (searchPage - 1) * 5, 5)
            bookmarks.forEach {
                val item = WebsiteSearchItem(it.title, it.url)
                item.isHomeQuick = appDatabase.homeQuickDao().exist(item.url) > 0
                searchResultList.add(item)
            }
            val histories = appDatabase.historyDao().queryHistories("%$key%", (searchPage - 1) * 5, 5)
            histories.forEach {
                val item = WebsiteSearchItem(it.title, it.url)
                item.isHomeQuick = appDatabase.homeQuickDao().exist(item.url) > 0
                searchResultList.add(item)
            }
            // Keeps the first item for each url, so remote results win over bookmarks and
            // bookmarks over histories; a url found in both bookmarks and history appears once,
            // with the bookmark title.
            val result = searchResultList.distinctBy { it.url }
            Log.e("onLineDataSize", "distinctBy: ${result.size}")
            if (isLoadMore) {
                _notifySearchAdd.postValue(result)
            } else {
                _notifySearchRefresh.postValue(result)
            }
        }
    }
}
