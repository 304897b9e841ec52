package com.misaren.fbrowser.extension

import android.accounts.NetworkErrorException
import android.widget.Toast
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.ResponseWrapper
import com.misaren.fbrowser.data.remote.ApiCodeException
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.utils.NetworkUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

interface RemoteFun {

    /**
     * Runs [job] when the network is available and unwraps its data; a non-200 status
     * becomes an [ApiCodeException], a missing network a toast plus [NetworkErrorException].
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> RemoteFun.fetch(job: suspend () -> ResponseWrapper<T>): Result<T> {
        // Holds either the wrapper or the caught exception, so it is typed Any. The offline branch
        // never yields a value because it returns from fetch directly.
        val result = if (NetworkUtils.isConnected()) {
            try {
                job()
            } catch (e: Exception) {
                // A cancelled caller stops here instead of carrying on with a failure.
                if (e is CancellationException) throw e
                e
            }
        } else {
            ContextHolder.context.getString(R.string.please_check_network).run {
                // Toast must be shown on the main thread. withContext suspends until it has been
                // shown, and only then is the failure returned.
                withContext(Dispatchers.Main) {
                    Toast.makeText(ContextHolder.context, this@run, Toast.LENGTH_SHORT).show()
                }
                return Result.failure(NetworkErrorException(this))
            }
        }
        // Any other exception thrown by job is logged and handed back as a failure instead of being
        // rethrown.
        if (result is Exception) {
            LogHelper.e("fetch", "$result")
            return Result.failure(result)
        }
        (result as ResponseWrapper<*>).apply {
            if (status != 200) {
                LogHelper.e("RemoteFun", "$status $msg")
                return Result.failure(ApiCodeException(status, msg))
            }
            return Result.success(data as T)
        }
    }

    /**
     * The body is discarded. Offline, this only shows a toast and skips job, and errors are
     * printed rather than reported to the caller.
     */
    suspend fun RemoteFun.request(job: suspend () -> ResponseBody) {
        if (!NetworkUtils.isConnected()) {
            ContextHolder.context.getString(R.string.please_check_network).run {
                withContext(Dispatchers.Main) {
                    Toast.makeText(ContextHolder.context, this@run, Toast.LENGTH_SHORT).show()
                }
                return
            }
        }
        try {
            job()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
