/*
 * Adds a find bar to parent and wires it to the web view's find calls. Typing runs findAllAsync,
 * the find listener shows the active match over the total, and previous and next step through the
 * matches. Closing the bar clears the matches, drops the listener, hides the keyboard and removes
 * the bar.
 */
package com.misaren.fbrowser.web.widgets

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.misaren.fbrowser.R
import com.misaren.fbrowser.web.FckWebView

/**
 * Find in page: a bar over the page with the searched text, the match count, previous, next and
 * close.
 */
object WebPageSearchLayout {

    fun show(parent: ViewGroup, webView: FckWebView) {
        // If a view with this id is already in parent, it is focused instead of adding a second
        // bar.
        parent.findViewById<View>(R.id.layout_web_page_search)?.let {
            it.findViewById<EditText>(R.id.et_search).requestFocus()
            return
        }
        val bar = LayoutInflater.from(parent.context).inflate(R.layout.view_web_page_search, parent, false)
        val input = bar.findViewById<EditText>(R.id.et_search)
        val count = bar.findViewById<TextView>(R.id.tv_count)
        // The ordinal is zero-based, so the second of five matches shows 2/5; no matches shows
        // 0/0.
        webView.setFindListener { activeMatchOrdinal, numberOfMatches, _ ->
            count.text = if (numberOfMatches == 0) "0/0" else "${activeMatchOrdinal + 1}/$numberOfMatches"
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // An emptied field clears the highlights and the count rather than searching for
                // nothing.
                if (s.isNullOrEmpty()) {
                    webView.clearMatches()
                    count.text = null
                } else webView.findAllAsync(s.toString())
            }
        })
        // False steps back and true forward through the matches of the last findAllAsync.
        bar.findViewById<View>(R.id.iv_previous).setOnClickListener { webView.findNext(false) }
        bar.findViewById<View>(R.id.iv_next).setOnClickListener { webView.findNext(true) }
        bar.findViewById<View>(R.id.iv_close).setOnClickListener {
            webView.clearMatches()
            // The listener writes into this bar's count view, so it is dropped when the bar goes.
            webView.setFindListener(null)
            (input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(input.windowToken, 0)
            parent.removeView(bar)
        }
        parent.addView(bar)
        input.requestFocus()
    }
}
