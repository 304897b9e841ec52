package com.misaren.fbrowser.utils

import android.annotation.SuppressLint
import android.content.Context

/**
 * Holds the application Context; set once by the Application in onCreate.
 */
@SuppressLint("StaticFieldLeak")
object ContextHolder {
    lateinit var context: Context
}
