// Stand-in for com.umeng.umverify.UMVerifyHelper (Umeng one-click login, a vendor SDK over the
// carriers' gateways): no carrier or login page is rebuilt. A token request reports the page as
// shown (code 600001) and then hands over a newly made token (code 600000), through the listener.
package com.umeng.umverify

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.listener.UMTokenResultListener
import org.json.JSONObject
import java.util.UUID

class UMVerifyHelper private constructor(private val context: Context, private var listener: UMTokenResultListener?) {

    companion object {
        const val CODE_PAGE_SHOWN = "600001"
        const val CODE_SUCCESS = "600000"
        private const val VENDOR = "stand-in"

        @JvmStatic
        fun getInstance(context: Context, listener: UMTokenResultListener?) =
            UMVerifyHelper(context.applicationContext ?: context, listener)
    }

    private val main = Handler(Looper.getMainLooper())

    /** The app's key for the carriers' service: there is none to give it to here. */
    fun setAuthSDKInfo(info: String) {}

    fun setAuthListener(listener: UMTokenResultListener?) {
        this.listener = listener
    }

    fun setLoggerEnable(enabled: Boolean) {}

    /** Login needs a network connection. */
    @Suppress("DEPRECATION")
    fun checkEnvAvailable(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    fun accelerateLoginPage(timeout: Int, listener: UMPreLoginResultListener) {
        main.post { listener.onTokenSuccess(VENDOR) }
    }

    fun getLoginToken(context: Context, timeout: Int) {
        main.post {
            listener?.onTokenSuccess(JSONObject().put("code", CODE_PAGE_SHOWN).toString())
            listener?.onTokenSuccess(
                JSONObject().put("code", CODE_SUCCESS).put("token", UUID.randomUUID().toString()).toString()
            )
        }
    }

    /** There is no login page to close or loading state to hide. */
    fun quitLoginPage() {}

    fun hideLoginLoading() {}
}
