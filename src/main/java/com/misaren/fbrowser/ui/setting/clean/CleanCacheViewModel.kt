/*
 * Measures and clears browser storage on a background dispatcher and publishes the results through
 * LiveData. Cache entries are sorted by name, ignoring case. A name containing "webview" counts as
 * web cache, and a name containing "image" counts as image cache. Every other cache entry, plus
 * filesDir, counts as other. action runs the chosen cleaners in order, and each file cleaner then
 * relaunches its matching size count, so the size texts refresh after deletion.
 */
package com.misaren.fbrowser.ui.setting.clean

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.Glide
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.ui.base.BaseViewModel
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.FileUtils
import com.misaren.fbrowser.utils.LogHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CleanCacheViewModel : BaseViewModel() {

    /**
     * Set from the caller's thread when work starts, and reset from the IO coroutine.
     */
    val loading = MutableLiveData<Boolean>()
    val sizeWeb = MutableLiveData<String>()
    val sizeImage = MutableLiveData<String>()
    val sizeOther = MutableLiveData<String>()

    /**
     * 计算 web 缓存大小
     */
    fun calculateWebCacheSize() {
        viewModelScope.launch(Dispatchers.IO) {
            var size = 0L
            // The app's private "webview" dir is counted first, then matching cache entries are
            // added.
            size += FileUtils.getDirSize(ContextHolder.context.getDir("webview", Context.MODE_PRIVATE))
            ContextHolder.context.cacheDir.listFiles()?.forEach {
                if (it.name.contains("webview", true)) size += FileUtils.getDirSize(it)
            }
            val sizeText = FileUtils.formatFileSize(size)
            LogHelper.e("web_size", sizeText)
            sizeWeb.postValue(sizeText)
        }
    }

    /**
     * 计算图片缓存大小
     */
    fun calculateImageCacheSize() {
        viewModelScope.launch(Dispatchers.IO) {
            var size = 0L
            ContextHolder.context.cacheDir.listFiles()?.forEach {
                if (it.name.contains("image", true)) size += FileUtils.getDirSize(it)
            }
            val sizeText = FileUtils.formatFileSize(size)
            LogHelper.e("image_size", sizeText)
            sizeImage.postValue(sizeText)
        }
    }

    /**
     * 计算其他缓存大小
     */
    fun calculateOtherCacheSize() {
        viewModelScope.launch(Dispatchers.IO) {
            var size = 0L
            ContextHolder.context.cacheDir.listFiles()?.forEach {
                // The complement of the web and image filters: an entry named "tmp" counts here,
                // while "WebViewImage" does not.
                if (!it.name.contains("webview", true) && !it.name.contains("image", true))
                    size += FileUtils.getDirSize(it)
            }
            size += FileUtils.getDirSize(ContextHolder.context.filesDir)
            val sizeText = FileUtils.formatFileSize(size)
            LogHelper.e("other_size", sizeText)
            sizeOther.postValue(sizeText)
        }
    }

    fun action(selects: List<CleanItem>) {
        // Uses value rather than postValue, so this must be called on the main thread.
        loading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            for (clean in selects) {
                // Items are matched by title resource; an unknown resource does nothing, and a
                // repeated item is cleaned again.
                when (clean.titleRes) {
                    R.string.clean_item_web_cache -> cleanWebCache()
                    R.string.clean_item_cookies -> cleanCookies()
                    R.string.clean_item_image_cache -> cleanImageCache()
                    R.string.clean_item_histories -> cleanHistories()
                    R.string.clean_item_search_record -> cleanSearchRecord()
                    R.string.clean_item_account_password -> cleanFormData()
                    R.string.clean_item_other_cache -> cleanOtherCache()
                }
            }
            // Posted once all cleaners return, but the size recounts they launched run separately
            // and may finish later.
            loading.postValue(false)
        }
    }

    private fun cleanCookies() {
        // From API 21, removal and flush are used directly; older devices go through
        // CookieSyncManager, created before sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().removeSessionCookies(null)
            CookieManager.getInstance().flush()
        } else {
            val cookieSyncManager = CookieSyncManager.createInstance(ContextHolder.context)
            CookieManager.getInstance().removeAllCookie()
            CookieManager.getInstance().removeSessionCookie()
            cookieSyncManager.sync()
        }
    }

    /**
     * 清理 webview 缓存
     */
    private fun cleanWebCache() {
        FileUtils.deleteFile(ContextHolder.context.getDir("webview", Context.MODE_PRIVATE))
        ContextHolder.context.cacheDir.listFiles()?.forEach { if (it.name.contains("webview", true)) FileUtils.deleteFile(it) }
        // Launches its own coroutine, so the recount does not hold up the remaining cleaners.
        calculateWebCacheSize()
    }

    /**
     * 清理图片缓存
     */
    private fun cleanImageCache() {
        // Glide's disk clear must run off the main thread, which the IO dispatcher in action
        // provides.
        Glide.get(ContextHolder.context).clearDiskCache()
        calculateImageCacheSize()
    }

    /**
     * 清理其他缓存
     */
    private fun cleanOtherCache() {
        ContextHolder.context.cacheDir.listFiles()?.forEach {
            if (!it.name.contains("webview", true) && !it.name.contains("image", true))
                FileUtils.deleteFile(it)
        }
        // filesDir is included in the other total, so it is cleared here as well.
        FileUtils.deleteFile(ContextHolder.context.filesDir)
        calculateOtherCacheSize()
    }

    /**
     * These suspend on the database, so they are only called from the coroutine in action.
     */
    private suspend fun cleanSearchRecord() {
        AppDatabase.getInstance().searchHistoryDao().deletes()
    }

    private suspend fun cleanFormData() {
        AppDatabase.getInstance().hostFormData().deletes()
    }

    private suspend fun cleanHistories() {
        AppDatabase.getInstance().historyDao().delete()
    }
}
