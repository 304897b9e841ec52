package com.misaren.fbrowser.utils

import android.util.Log

/**
 * Logcat with a tag; a Throwable among the messages is logged with its stack trace.
 */
object LogHelper {
    fun e(tag: String, vararg msg: Any?) {
        Log.e(tag, text(msg), msg.lastOrNull() as? Throwable)
    }

    fun w(tag: String, vararg msg: Any?) {
        Log.w(tag, text(msg), msg.lastOrNull() as? Throwable)
    }

    fun i(tag: String, vararg msg: Any?) {
        Log.i(tag, text(msg))
    }

    fun log(tag: String, vararg msg: Any?) {
        Log.d(tag, text(msg))
    }

    private fun text(msg: Array<out Any?>) = msg.joinToString(" ") { it.toString() }
}
