/*
 * Callback a host implements to hear when the search engine dialog detaches.
 */
package com.misaren.fbrowser.ui.web

interface SearchSelectionDismissListener {

    fun onSearchEngineDialogDetach()

}
