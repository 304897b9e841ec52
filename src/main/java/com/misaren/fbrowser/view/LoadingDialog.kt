package com.misaren.fbrowser.view

import android.app.Dialog
import android.content.Context
import com.misaren.fbrowser.R

/**
 * A modal spinner shown while a request runs; the back key still closes it.
 */
class LoadingDialog(context: Context) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_loading)
        setCanceledOnTouchOutside(false)
    }

    class Builder(private val context: Context) {
        fun create() = LoadingDialog(context)
    }
}
