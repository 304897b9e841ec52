/*
 * Builds the suggestion list shown under the browser's input box and records the text the user
 * enters. searchGuess cancels any unfinished lookup and then fills a mixed list. For empty or
 * URL-like input, the list gets a clipboard URL, recent text history and, when the input is empty,
 * hot words. For other input, it gets remote suggestions from a service picked by the UI language,
 * plus a matched URL item when one is found. Results are published through guess from coroutines
 * in viewModelScope, and the other methods save, delete or report the entered text.
 */
package com.misaren.fbrowser.ui.input

import android.content.ClipboardManager
import android.content.Context
import android.webkit.URLUtil
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.SearchHistory
import com.misaren.fbrowser.data.model.SuggestionBaidu
import com.misaren.fbrowser.data.model.SuggestionYahoo
import com.misaren.fbrowser.data.model.UrlItem
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.extra.Hotspoter
import com.misaren.fbrowser.language.LanguageUtils
import com.misaren.fbrowser.ui.base.BaseViewModel
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.Utils
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.misaren.fbrowser.web.WebUrlLoader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InputViewModel : BaseViewModel() {
    /**
     * Time in milliseconds of the last URL-library request; only matchUrlLibrary reads and writes
     * it, to throttle requests.
     */
    private var matchTime = 0L
    private var searchJob: Job? = null

    private val clipboardManager =
        ContextHolder.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

    private val zh: Boolean by lazy {
        // Evaluated once per view model, so a later language change does not switch the suggestion
        // service for this instance.
        LanguageUtils.getLanguage().language == Locale("zh").language
    }

    private val ymd: Int by lazy {
        // The day as yyyyMMdd digits turned into an Int, computed once, so history saved by this
        // instance after midnight keeps the earlier day.
        SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()).toInt()
    }

    /**
     * Elements are mixed: strings, the history list as a single nested element, and possibly a
     * UrlItem at index 0, so observers must check each element's type.
     */
    val guess = MutableLiveData<List<Any>>()

    fun searchGuess(q: String) {
        // Cancelling the previous job keeps a slower, older query from posting after a newer one.
        searchJob?.apply {
            if (!isCompleted) {
                cancel()
            }
        }
        searchJob = viewModelScope.launch {
            val list = mutableListOf<Any>()
            if (q.isEmpty() || WebUrlLoader.isURL(q)) {
                clipboardManager?.primaryClip?.apply {
                    if (itemCount > 0) {
                        // Only the first clip item is checked, and it is offered only when it is a
                        // valid URL.
                        getItemAt(0).text?.toString()?.let {
                            if (URLUtil.isValidUrl(it)) {
                                list.add(
                                    ContextHolder.context.getString(
                                        R.string.visit_url_format,
                                        it
                                    )
                                )
                            }
                        }
                    }
                }
                AppDatabase.getInstance().searchHistoryDao().loadTextHistory(10).let {
                    if (it.isNotEmpty()) {
                        // The whole history list is added as one element, not spread into the
                        // list.
                        list.add(it)
                    }
                }
                if (q.isEmpty() &&
                    !SharedPreferenceBrowserStorage.getInstance().disableSearchGuess
                ) {
                    Hotspoter.getInstance().getSearchGuessHotWords().apply {
                        if (isNotEmpty()) {
                            list.addAll(this)
                        }
                    }
                }
                guess.postValue(list)
                return@launch
            }
            // With suggestions disabled, an empty list is posted, which clears earlier
            // suggestions.
            if (SharedPreferenceBrowserStorage.getInstance().disableSearchGuess) {
                guess.postValue(list)
                return@launch
            }
            try {
                if (zh) {
                    Retrofiter.api.searchGuessB(q).use {
                        val json = it.string()
                        // The response wraps the JSON payload; strip the surrounding characters
                        Retrofiter.gson.fromJson(json.substring(1, json.length - 2), SuggestionBaidu::class.java).s?.let { words ->
                            list.addAll(words)
                        }
                    }
                } else {
                    Retrofiter.api.searchGuessY(q).apply {
                        gossip?.results?.forEach {
                            list.add(it.key)
                        }
                    }
                }
            } catch (e: Exception) {
                // A search cancelled by a newer one ends here without posting over its results.
                if (e is CancellationException) throw e
                e.printStackTrace()
                // On failure, whatever was collected is posted and the URL match is skipped.
                guess.postValue(list)
                return@launch
            }
            try {
                // A matched item goes first; if the match fails, the error is only logged and the
                // remote suggestions are still posted.
                matchUrlLibrary(q)?.let {
                    list.add(0, it)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                e.printStackTrace()
            }
            guess.postValue(list)
        }
    }

    private suspend fun matchUrlLibrary(text: String): UrlItem? {
        val now = System.currentTimeMillis()
        // Skip single characters and lookups less than 800 ms after the previous one
        if (text.length <= 1 || now - matchTime < 800) {
            return null
        }
        matchTime = now
        // A failed fetch becomes null through getOrNull instead of throwing.
        return fetch {
            Retrofiter.api.matchSearchUrl(text)
        }.getOrNull()
    }

    fun saveInputText(text: String) {
        viewModelScope.launch {
            AppDatabase.getInstance()
                .searchHistoryDao()
                .insertHistory(SearchHistory(0, text, ymd))
        }
    }

    fun deleteTextHistory(text: String) {
        viewModelScope.launch {
            AppDatabase.getInstance()
                .searchHistoryDao()
                .deleteText(text)
        }
    }

    fun recordToServer(text: String) {
        // Blank text is never reported.
        if (text.isBlank()) {
            return
        }
        viewModelScope.launch {
            // The host is sent only for URL-like text; other text sends an empty host.
            val host = if (WebUrlLoader.isURL(text)) {
                Utils.getHost(text)
            } else {
                ""
            }
            request {
                Retrofiter.api.recordSearch(text, host)
            }
        }
    }
}
