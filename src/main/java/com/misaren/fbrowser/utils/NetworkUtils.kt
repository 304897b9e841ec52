package com.misaren.fbrowser.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /**
     * Whether the app context sees an active, connected network.
     */
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = ContextHolder.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
