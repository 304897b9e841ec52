package com.misaren.fbrowser.web.translate

import android.widget.Toast
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.utils.GooTk
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.utils.Utils
import com.misaren.fbrowser.web.FckWebView
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Translates the text selected in a page, when translateEnabled is on, through the translate
 * service (Chinese to English, anything else to Chinese) and shows the translation over the page.
 */
object Translator {

    /**
     * Called on the JavaBridge thread. [tk] is the page's token key "a.b" that signs the request.
     */
    fun translate(webView: FckWebView, text: String, tk: String) {
        val q = text.trim()
        if (q.isEmpty() || !SharedPreferenceBrowserStorage.getInstance().translateEnabled) return
        val key = tk.split('.').mapNotNull { it.toLongOrNull() }
        if (key.size != 2) return
        val target = if (Utils.isCJK(q)) "en" else "zh-CN"
        GlobalScope.launch(Dispatchers.IO) {
            val translation = try {
                // Reply: [[[translation, source], …], …, source language]
                val reply = Retrofiter.api.translate(target, Locale.getDefault().language, GooTk.calculate(key[0], key[1], q, false), q)
                reply[0].asJsonArray.joinToString("") { it.asJsonArray[0].asString }
            } catch (e: Exception) {
                LogHelper.e("translate", e)
                return@launch
            }
            withContext(Dispatchers.Main) {
                Toast.makeText(webView.context, translation, Toast.LENGTH_LONG).show()
            }
        }
    }
}
