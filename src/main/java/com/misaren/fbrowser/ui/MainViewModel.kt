/*
 * Loads the browser's home quick links and search engines at startup and exposes quick links and
 * wall items as LiveData. fetchDefaultConfig picks a path. With no stored engines, it seeds
 * engines and quick links from the remote default config. Otherwise it reads the stored quick
 * links, refreshes them from the network at most every six hours and checks for a forced search
 * engine replacement. Posting through postHomeQuick schedules a delayed request for forced
 * quick-link additions, which merges them into the stored list and advances a stored max id.
 * Bookmark add and delete change the local database first and mirror the change to the server only
 * when the user is signed in.
 */
package com.misaren.fbrowser.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.Bookmark
import com.misaren.fbrowser.data.model.FunWall
import com.misaren.fbrowser.data.model.HomeQuick
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.extra.SearchEngineManager
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import com.misaren.fbrowser.ui.base.BaseViewModel
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.utils.TimeHelper
import com.misaren.fbrowser.view.funwall.FunWaller
import com.tencent.bugly.crashreport.CrashReport
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel : BaseViewModel() {
    val homeQuick = MutableLiveData<List<HomeQuick>>()
    val funWall = MutableLiveData<List<FunWall>>()

    /**
     * Evaluated once on first use; a null channel from the crash-report SDK becomes "unknown" in
     * every config request.
     */
    private val channel by lazy {
        CrashReport.getAppChannel() ?: "unknown"
    }

    fun fetchDefaultConfig() {
        viewModelScope.launch {
            val engines = SearchEngineManager.getEngines()
            // A null or empty engine list is treated as a first run. If the default-config request
            // fails, nothing is stored or posted and homeQuick keeps no value.
            if (engines.isNullOrEmpty()) {
                val resp = fetch {
                    Retrofiter.api.getDefaultConfig(channel, 13, 17)
                }
                if (resp.isSuccess) {
                    resp.getOrNull()?.apply {
                        SearchEngineManager.insertEngines(searchpl)
                        AppDatabase.getInstance().homeQuickDao().insertQuick(bookmarks)
                        homeQuick.postValue(bookmarks)
                    }
                }
            } else {
                loadHomeQuick()
                // loadHomeQuick starts its own coroutine and returns at once, so this replacement
                // check runs alongside the quick-link load rather than after it.
                forceReplaceSearchEngineIfHas()
            }
        }
    }

    private fun loadHomeQuick() {
        viewModelScope.launch {
            val local = AppDatabase.getInstance().homeQuickDao().loadQuick()
            val now = TimeHelper.getNowMills()
            val last = SharedPreferenceInstructionStorage.getInstance().lastRefreshHomeQuickTime
            // The network is skipped when the last refresh is under six hours ago or nothing is
            // stored locally. The stamp moves only after a refresh attempt.
            if (now - last < 21_600_000 || local.isEmpty()) {
                //如果小于一定间隔，就不获取网络
                postHomeQuick(local)
            } else {
                // This suspends until the fetch and the post finish. The timestamp is written
                // afterwards even when the request failed, so a failed refresh still waits another
                // six hours.
                refreshHomeQuickAttrs(local)
                SharedPreferenceInstructionStorage.getInstance().lastRefreshHomeQuickTime = now
            }
        }
    }

    /**
     * Observers always receive a list, possibly empty, and each call schedules the forced-addition
     * check.
     */
    private fun postHomeQuick(datas: List<HomeQuick>) {
        // 延迟 2s 获取强制添加的网址
        if (datas.isNotEmpty()) {
            homeQuick.postValue(datas)
        } else {
            homeQuick.postValue(emptyList())
        }
        fetchNeedAddHomeQuickIfHas()
    }

    private suspend fun refreshHomeQuickAttrs(local: List<HomeQuick>?) {
        if (local.isNullOrEmpty()) return
        val resp = fetch {
            Retrofiter.api.getDefaultConfig(channel, 13, 17)
        }
        val response = resp.getOrNull()
        var needRefresh = false
        // A local item matches the first remote entry with the same url or the same name, and
        // takes all three fields from it. For example, local (url a, name A) and remote (url a,
        // name B) gives the name B. Unmatched local items stay as they are, and remote-only
        // entries are not added here.
        response?.bookmarks?.let { datas ->
            for (item in local) {
                for (d in datas) {
                    if (item.url == d.url || item.name == d.name) {
                        if (item.url != d.url || item.name != d.name || item.icon_url != d.icon_url) {
                            item.url = d.url
                            item.name = d.name
                            item.icon_url = d.icon_url
                            needRefresh = true
                        }
                        break
                    }
                }
            }
        }
        // The database is rewritten only when a field changed, but the list is posted either way.
        if (needRefresh) {
            val dao = AppDatabase.getInstance().homeQuickDao()
            dao.refresh(local)
        }
        postHomeQuick(local)
    }

    fun addBookmark(title: String, url: String) {
        viewModelScope.launch {
            val bookmark = Bookmark(0, 1, "Root", title, url)
            LogHelper.e("addBookmark", url)
            val ret = AppDatabase.getInstance().bookmarkDao().insertBookmark(bookmark)
            // The insert returns the new row ids; an empty result or a non-positive first id is
            // logged and server sync is skipped.
            if (ret.isEmpty() || ret[0] <= 0) {
                LogHelper.e("addBookmark", "failed")
            } else {
                if (UserSignInHandler.getInstance().isSigned()) {
                    val sid = AppDatabase.getInstance().bookmarkDao()
                        .getFolderSid(bookmark.folder_id).toInt()
                    val resp = fetch {
                        Retrofiter.api.addBookmark(
                            bookmark.title,
                            bookmark.url,
                            sid,
                            bookmark.folder_name
                        )
                    }
                    if (resp.isSuccess) {
                        resp.getOrNull()?.let { item ->
                            AppDatabase.getInstance().bookmarkDao()
                                .updateBookmarkSid(ret[0], item.id)
                        }
                    }
                }
            }
        }
    }

    fun deleteBookmark(url: String) {
        viewModelScope.launch {
            // The row is read before deletion so its server id is still available; the server
            // delete's result is not checked.
            val bookmark = AppDatabase.getInstance().bookmarkDao().loadBookmark(url)
            AppDatabase.getInstance().bookmarkDao().deleteBookmark(url)
            if (UserSignInHandler.getInstance().isSigned() && bookmark != null) {
                fetch { Retrofiter.api.delBookmark(bookmark.sid) }
            }
        }
    }

    fun fetchFunWall() {
        viewModelScope.launch {
            val data = FunWaller.getInstance().load()
            // A null load leaves funWall at its previous value.
            data?.let {
                funWall.postValue(it)
            }
        }
    }

    private suspend fun forceReplaceSearchEngineIfHas() {
        val resp = fetch { Retrofiter.api.forceReplaceSearchEngine(SharedPreferenceInstructionStorage.getInstance().forceReplaceSearchEngineMaxId) }
        resp.getOrNull()?.let {
            // The max id is stored before the engine is replaced, and only entries with a
            // non-empty url are applied.
            if (it.url.isNotEmpty()) {
                SharedPreferenceInstructionStorage.getInstance().forceReplaceSearchEngineMaxId = it.id
                SearchEngineManager.replaceDefaultEngine(it)
            }
        }
    }

    private fun fetchNeedAddHomeQuickIfHas() {
        viewModelScope.launch {
            // Runs two seconds after each quick-link post.
            delay(2000)
            val resp = fetch { Retrofiter.api.forceAddHomeQuick(SharedPreferenceInstructionStorage.getInstance().forceAddHomeQuickMaxId) }
            resp.getOrNull()?.let {
                // An empty response leaves the stored max id unchanged.
                if (it.isEmpty()) return@launch
                var needRefresh = false
                val dao = AppDatabase.getInstance().homeQuickDao()
                val datas = dao.loadQuick().toMutableList()
                for (item in it) {
                    var find = false
                    for (current in datas) {
                        // Matching is by url or name, as in refreshHomeQuickAttrs, but the icon
                        // comes from the cover field.
                        if (current.url == item.url || current.name == item.name) {
                            find = true
                            // A changed match is saved and posted like an addition.
                            if (current.url != item.url || current.name != item.name || current.icon_url != item.cover) needRefresh = true
                            current.url = item.url
                            current.name = item.name
                            current.icon_url = item.cover
                            break
                        }
                    }
                    if (!find) {
                        needRefresh = true
                        val new = HomeQuick(0, item.name, item.url, item.cover, TimeHelper.getNowString())
                        // add_position is used only within 0..size. With 5 items, position 5
                        // appends at the end, while 7 or -1 fall through to a plain append.
                        if (item.add_position <= datas.size && item.add_position >= 0) {
                            datas.add(item.add_position, new)
                        } else {
                            datas.add(new)
                        }
                    }
                }
                if (needRefresh) {
                    // Every id is zeroed before the whole list is rewritten, so rows are written
                    // without their previous ids.
                    for (item in datas) item.id = 0
                    dao.refresh(datas)
                    homeQuick.postValue(datas)
                }
                // The next request sends the id of the first returned entry, whether or not
                // anything changed.
                SharedPreferenceInstructionStorage.getInstance().forceAddHomeQuickMaxId = it.first().id
            }
        }
    }
}
