package com.misaren.fbrowser.ui.bookmark

import androidx.lifecycle.Observer

/**
 * An Observer of String values whose onChanged ignores every value.
 */
private object NoOpStringObserver : Observer<String> {
    override fun onChanged(value: String?) {
    }
}
