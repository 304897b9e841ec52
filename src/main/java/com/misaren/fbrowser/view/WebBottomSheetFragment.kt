package com.misaren.fbrowser.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.misaren.fbrowser.R

/**
 * A web page in a bottom sheet under its title: the arguments "title" and "url"
 * (BottomSheetHelper.showWebSheet). Links open in the sheet itself.
 */
class WebBottomSheetFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_web_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tv_title).text = requireArguments().getString("title")
        view.findViewById<WebView>(R.id.web_view).apply {
            webViewClient = WebViewClient()
            loadUrl(requireArguments().getString("url").orEmpty())
        }
    }
}
