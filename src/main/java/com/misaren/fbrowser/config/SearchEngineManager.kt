/*
 * Keeps one shared search engine list and the selected index for the whole process. The index
 * comes from stored preferences when the singleton is first built, while the list starts empty
 * until getEngines loads it from the database under a mutex. currentEngine reads both: it returns
 * a fixed fallback engine while the list is empty and throws when the index falls outside a loaded
 * list.
 */
package com.misaren.fbrowser.config

import androidx.lifecycle.MutableLiveData
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.SearchEngine
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SearchEngineManager {
    var engines: MutableList<SearchEngine> = mutableListOf()
    var position: Int
    val positionLiveData: MutableLiveData<Int> = MutableLiveData()

    init {
        // Read only here, on first construction; nothing checks it against the list, which is
        // still empty at this point.
        position = SharedPreferenceBrowserStorage.getInstance().searchEnginePosition
    }

    companion object {
        @Volatile
        private var instance: SearchEngineManager? = null
        fun getInstance() = instance ?: synchronized(SearchEngineManager::class.java) {
            instance ?: SearchEngineManager().also { instance = it }
        }

        val currentEngine: SearchEngine
            get() {
                val engines = getInstance().engines
                if (engines.isEmpty()) {
                    LogHelper.w("SearchEngine", "Search Engine is null, please fetch data from server first")
                    return SearchEngine(0, "Baidu", "baidu", "https://m.baidu.com/?from=1015129m")
                }
                val position = getInstance().position
                // With three engines loaded, positions 0 to 2 return an engine, while 3 or -1
                // falls through to the exception.
                if (position in engines.indices) {
                    return engines[position]
                }
                throw ArrayIndexOutOfBoundsException(
                    "Search Engine size is ${engines.size}, position is $position"
                )
            }


        private val enginesLock = Mutex()

        suspend fun getEngines(): MutableList<SearchEngine> {
            val engines = getInstance().engines
            // Fills the shared list in place only while empty; an empty table leaves it empty, so
            // later calls query again. The lock is held across the load, so callers arriving
            // together read the database once.
            enginesLock.withLock {
                if (engines.isEmpty()) {
                    withContext(Dispatchers.IO) {
                        engines.addAll(AppDatabase.getInstance().searchEngineDao().loadSearchEngines())
                    }
                }
            }
            return engines
        }

        private suspend fun insertEngines(engines: List<SearchEngine>) {
            withContext(Dispatchers.IO) {
                AppDatabase.getInstance().searchEngineDao().insert(engines)
            }
        }
    }
}
