/*
 * Installs a process-wide uncaught exception handler that sorts failures by exception type.
 * setup() stores the previous default handler in the lazily created singleton, then registers that
 * singleton as the new default. Network exceptions are dropped, ApiCodeException shows a toast on
 * the current activity, and anything else goes to the stored handler.
 */
package com.misaren.fbrowser.utils

import android.widget.Toast
import com.github.florent37.application.provider.ActivityProvider
import com.misaren.fbrowser.data.remote.ApiCodeException
import java.lang.Thread.UncaughtExceptionHandler
import java.lang.Thread.getDefaultUncaughtExceptionHandler
import java.lang.Thread.setDefaultUncaughtExceptionHandler
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

class CrashHandler : UncaughtExceptionHandler {

    /**
     * Stays null until setup runs; while null, unmatched exceptions are only logged.
     */
    private var defaultUncaughtExceptionHandler: UncaughtExceptionHandler? = null

    companion object {
        // KT写单例：
        private val instance: CrashHandler by lazy {
            CrashHandler()
        }

        /**
         * 初始化
         */
        fun setup() {
            instance.defaultUncaughtExceptionHandler = getDefaultUncaughtExceptionHandler()
            instance.defaultUncaughtExceptionHandler?.let {
                LogHelper.e("xxx", it.javaClass.toString())
            }
            setDefaultUncaughtExceptionHandler(instance)
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        LogHelper.e("handler","Thread: $t, Throwable: $e")
        // 取消网络请求的报错日志
        if (e is UnknownHostException || e is SocketTimeoutException || e is SocketException || e is SSLHandshakeException) {
            // Returns without delegating, so no default crash handling runs for these.
            return
        }else if (e is ApiCodeException) {
            val activity = ActivityProvider.getCurrentActivity()
            // Toasts need the main thread; if no activity is current, nothing is shown.
            activity?.runOnUiThread{
                Toast.makeText(activity, "Error: ${e.code}, ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }else {
            LogHelper.e("handler","defaultUncaughtExceptionHandler")
            // 让系统默认的异常处理器来处理
            defaultUncaughtExceptionHandler?.uncaughtException(t, e)
        }
    }
}
