/*
 * Keeps one shared in-memory list of search engines and the index of the selected engine. The list
 * is filled from the database on the first getEngines call. insertEngines and replaceDefaultEngine
 * change both the list and the database. Each change of selection goes through setCurrent, which
 * saves the index in shared preferences and posts it on event. currentEngine never loads anything,
 * so it falls back to a fixed engine until the list has been filled.
 */
package com.misaren.fbrowser.extra

import androidx.lifecycle.MutableLiveData

import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.SearchEngine
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SearchEngineManager private constructor() {

    /**
     * Carries each newly selected index to observers; postValue lets setCurrent be called from a
     * background thread.
     */
    val event = MutableLiveData<Int>()
    private var engines: MutableList<SearchEngine> = mutableListOf()
    /**
     * Read from preferences when the instance is built, so it can be past the end of the list;
     * currentEngine handles that case.
     */
    private var current: Int = SharedPreferenceBrowserStorage.getInstance().searchEnginePosition

    private fun setCurrent(value: Int) {
        current = value
        SharedPreferenceBrowserStorage.getInstance().searchEnginePosition = value
        event.postValue(value)
    }

    companion object {
        @Volatile
        private var INSTANCE: SearchEngineManager? = null

        /**
         * The volatile INSTANCE is checked once without the lock and again inside it, so
         * concurrent first callers build only one instance.
         */
        fun getInstance() = INSTANCE ?: synchronized(SearchEngineManager::class.java) {
            INSTANCE ?: SearchEngineManager().also { INSTANCE = it }
        }

        private val enginesLock = Mutex()

        suspend fun getEngines(): List<SearchEngine> {
            val engines = getInstance().engines
            // The database is read only while the in-memory list is empty, and callers get that
            // same live list, not a copy. The lock is held across the load, so callers arriving
            // together read the database once.
            enginesLock.withLock {
                if (engines.isEmpty()) {
                    withContext(Dispatchers.IO) {
                        engines.addAll(
                            AppDatabase.getInstance().searchEngineDao().loadSearchEngines()
                        )
                    }
                }
            }
            return engines
        }

        suspend fun insertEngines(engine: List<SearchEngine>) {
            getInstance().engines.addAll(engine)
            withContext(Dispatchers.IO) {
                AppDatabase.getInstance().searchEngineDao().insert(engine)
            }
        }

        fun changeEngine(position: Int) {
            getInstance().setCurrent(position)
        }

        /**
         * An index out of range falls back to the first engine: with current 5 and 3 engines it
         * returns engines[0]. An empty list logs an error and returns a new fixed engine, which is
         * not added to the list.
         */
        fun currentEngine(): SearchEngine {
            val engines = getInstance().engines
            if (engines.isEmpty()) {
                LogHelper.e("SearchEngine", "Search Engine is null, please fetch data from server first")
            } else {
                val current = getInstance().current
                if (current >= 0 && current < engines.size) {
                    return engines[current]
                } else {
                    return engines[0]
                }
            }
            return SearchEngine(0, "百度", "baidu", "https://m.baidu.com/from=1015129m/s?word=")
        }

        // Updates a known engine matched by name or url, otherwise adds it, and selects it
        suspend fun replaceDefaultEngine(e: SearchEngine) {
            val engines = getInstance().engines
            LogHelper.i("engine", e.name)
            var exist = false
            for ((i, engine) in engines.withIndex()) {
                // Same name but a different url updates the url. The second branch matches on url
                // alone and takes the name and pinyin from e, so an engine with equal name and url
                // lands there.
                if (engine.name == e.name && engine.url != e.url) {
                    LogHelper.i("engine", "replace")
                    engine.apply {
                        exist = true
                        url = e.url
                    }
                    AppDatabase.getInstance().searchEngineDao().updateEngine(engine.id, engine.url)
                    // The loop does not break, so every matching engine is updated and the last
                    // match stays selected.
                    changeEngine(i)
                } else if(engine.url == e.url) {
                    engine.apply {
                        exist = true
                        name = e.name
                        pinyin = e.pinyin
                    }
                    AppDatabase.getInstance().searchEngineDao().updateEngine(engine.id, engine.name, engine.pinyin)
                    changeEngine(i)
                }
            }
            LogHelper.i("engine", "exist=$exist")
            // With no match, e is appended and selected at its new index; with 4 engines in the
            // list it becomes index 4.
            if (!exist) {
                engines.add(e)
                AppDatabase.getInstance().searchEngineDao().insert(e)
                changeEngine(engines.size - 1)
            }
        }
    }
}
