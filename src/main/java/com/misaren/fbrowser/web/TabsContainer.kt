package com.misaren.fbrowser.web

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import com.misaren.fbrowser.utils.ContextHolder
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * The open tabs: creates, switches and closes them, tells the [TabSwitcher.Observer] of each
 * change, keeps every [TabCover.index] equal to its tab's place, and saves the tabs (except
 * incognito ones) to the browserSnapshot setting so the next start can restore them.
 */
class TabsContainer private constructor() : OnWebDoUpdateSnapshotListener {

    companion object {
        const val INCOGNITO_URL = "file:///android_asset/incognito.html"

        @Volatile
        private var INSTANCE: TabsContainer? = null

        fun getInstance(): TabsContainer = INSTANCE ?: synchronized(TabsContainer::class.java) {
            INSTANCE ?: TabsContainer().also { INSTANCE = it }
        }
    }

    private val storage = SharedPreferenceBrowserStorage.getInstance()
    private val tabs = mutableListOf<Tab>()
    private var observer: TabSwitcher.Observer? = null

    var showIndex = -1
        private set

    /** The script run on each page: the `fbrowser` page hooks. */
    val jsFun: String by lazy { asset("js/fun.js") }

    /** The script that hides ad blocks on each page. */
    val jsAd: String by lazy { asset("js/ad.js") }

    /** The body of a blocked request: a new empty stream each time, since a response reads it. */
    val emptyByteArrayInputStream: InputStream
        get() = ByteArrayInputStream(ByteArray(0))

    val inMarkAdMode = false

    init {
        // Open views follow the settings that change while they are shown.
        Handler(Looper.getMainLooper()).post {
            storage.observable.run {
                val apply = Observer<Any?> { tabs.forEach { it.webView?.applySettings() } }
                userAgent.observeForever(apply)
                fontScale.observeForever(apply)
                acceptThirdPartyCookies.observeForever(apply)
                blockNetworkImage.observeForever(apply)
                javaScriptEnabled.observeForever(apply)
                geolocationEnabled.observeForever(apply)
                acceptCookie.observeForever(apply)
                globalIncognito.observeForever { incognito -> tabs.forEach { it.tabCover.incognito = incognito } }
            }
        }
    }

    private fun asset(name: String) =
        ContextHolder.context.assets.open(name).bufferedReader().use { it.readText() }

    fun setObserver(observer: TabSwitcher.Observer) {
        this.observer = observer
    }

    /**
     * Restores the saved tabs when autoRecoverTabs is on (the shown one loads its address, the
     * others when switched to), else opens one empty tab; then tells the observer.
     */
    fun initTabs(activity: Activity) {
        val snapshot = storage.browserSnapshot
        if (tabs.isEmpty() && storage.autoRecoverTabs && snapshot != null) {
            try {
                val json = JSONObject(snapshot)
                val items = json.getJSONArray("tabs")
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    addTab(Tab(WeakReference(activity), null).apply {
                        tabCover.title = item.optString("title").ifEmpty { null }
                        snapshotUrl = item.optString("url").ifEmpty { null }
                    })
                }
                if (tabs.isNotEmpty()) switch(json.optInt("index").coerceIn(0, tabs.size - 1))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (tabs.isEmpty()) newTab(activity)
        observer?.inited()
    }

    /**
     * The user chose not to restore: the snapshot is dropped and one empty tab opened. The launch
     * address is not loaded here: inited() hands the launch intent to the activity, which opens it.
     */
    fun clearLocalSaveAfterUserNotRecover(activity: Activity, url: String?) {
        storage.browserSnapshot = null
        if (tabs.isEmpty()) newTab(activity)
        observer?.inited()
    }

    fun newTab(activity: Activity, url: String? = null, incognito: Boolean = false, background: Boolean = false) {
        val inPrivate = incognito || storage.globalIncognito
        val tab = Tab(WeakReference(activity), FckWebView(activity), inPrivate)
        addTab(tab)
        when {
            !url.isNullOrEmpty() -> tab.webView?.loadUrl(url)
            inPrivate -> tab.webView?.loadUrl(INCOGNITO_URL)
        }
        if (background) saveSnapshot() else switch(tab.tabCover.index)
    }

    private fun addTab(tab: Tab) {
        tab.tabCover.index = tabs.size
        tab.saverListener = this
        tabs.add(tab)
        observer?.addTab(tab)
    }

    fun switch(index: Int) {
        val tab = tabs.getOrNull(index) ?: return
        showIndex = index
        tab.loadSnapshotUrl()
        observer?.switch(tab)
        saveSnapshot()
    }

    fun close(index: Int) {
        if (index !in tabs.indices) return
        tabs.removeAt(index).destroy()
        tabs.forEachIndexed { i, tab -> tab.tabCover.index = i }
        val shown = showIndex
        if (index < shown || shown >= tabs.size) showIndex--
        observer?.removeTab(index)
        if (index == shown && tabs.isNotEmpty()) switch(showIndex) else saveSnapshot()
    }

    /** Closes every tab. */
    fun clear() {
        while (tabs.isNotEmpty()) {
            val index = tabs.size - 1
            tabs.removeAt(index).destroy()
            if (showIndex >= tabs.size) showIndex = tabs.size - 1
            observer?.removeTab(index)
        }
        saveSnapshot()
    }

    /** The activity is gone: its views go too, but the snapshot stays for the next start. */
    fun destroy() {
        tabs.forEach { it.destroy() }
        tabs.clear()
        showIndex = -1
        observer = null
    }

    fun get(): Tab? = tabs.getOrNull(showIndex)

    fun size(): Int = tabs.size

    fun switchNightMode() {
        storage.nightMode = !storage.nightMode
        tabs.forEach {
            it.nightMode = storage.nightMode
            it.webView?.setNightMode(it.nightMode)
        }
    }

    fun switchIncognito() {
        storage.globalIncognito = !storage.globalIncognito
        tabs.forEach { it.tabCover.incognito = storage.globalIncognito }
    }

    override fun onReceivedTitle(index: Int, title: String?) = saveSnapshot()

    override fun doUpdateVisitedHistory(index: Int, url: String?) = saveSnapshot()

    private fun saveSnapshot() {
        val saved = tabs.filter { !it.tabCover.incognito }
        if (saved.isEmpty()) {
            storage.browserSnapshot = null
            return
        }
        val items = JSONArray()
        saved.forEach {
            items.put(JSONObject().put("url", it.webView?.url ?: it.snapshotUrl ?: "").put("title", it.tabCover.title ?: ""))
        }
        storage.browserSnapshot = JSONObject()
            .put("index", saved.indexOf(get()).coerceAtLeast(0))
            .put("tabs", items)
            .toString()
    }
}
