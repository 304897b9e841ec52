/*
 * Wraps the UMVerify one-tap login helper in a lazily created singleton and turns its token
 * callbacks into one onTokenResult callback. The helper is built with the shared context and the
 * token listener, then configured in init. Callers may call accelerateLoginPage to prefetch, then
 * getLoginToken; the result is delivered on the main thread as (true, token) or (false, "").
 */
package com.misaren.fbrowser.ui.auth

import android.content.Context
import android.widget.Toast
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.LogHelper
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMPreLoginResultListener
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.model.UMTokenRet
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class QuickLoginManager {

    /**
     * Set by the caller before getLoginToken; while it is null, every result is dropped.
     */
    var onTokenResult : ((  success: Boolean, token: String) -> Unit)? = null

    companion object {
        val INSTANCE by lazy { QuickLoginManager() }
    }

    private val umTokenListener: UMTokenResultListener = object : UMTokenResultListener {
        @OptIn(DelicateCoroutinesApi::class)
        override fun onTokenSuccess(ret: String?) {
            GlobalScope.launch (Dispatchers.Main) {

                var token : UMTokenRet? = null
                try {
                    token = Retrofiter.gson.fromJson(ret, UMTokenRet::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // An unparseable response or code 600001 returns without closing the login page or
                // invoking onTokenResult.
                if (token == null || "600001" == token.code) {
                    return@launch
                }

                umVerifyHelper.quitLoginPage()

                onTokenResult?.invoke(true, token.token)

            }
        }

        @OptIn(DelicateCoroutinesApi::class)
        override fun onTokenFailed(ret: String?) {

            GlobalScope.launch (Dispatchers.Main) {
                umVerifyHelper.hideLoginLoading()
                umVerifyHelper.quitLoginPage()

                onTokenResult?.invoke(false, "")
            }

        }
    }

    /**
     * Declared after umTokenListener so the listener is already initialised when passed here; the
     * listener's coroutines read this field only after construction finishes.
     */
    private var umVerifyHelper = UMVerifyHelper.getInstance(ContextHolder.context, umTokenListener)

    init {
        umVerifyHelper.setAuthSDKInfo("YOUR_UMVERIFY_AUTH_SDK_INFO")
        umVerifyHelper.setAuthListener(umTokenListener)
        umVerifyHelper.setLoggerEnable(false)
    }


    fun accelerateLoginPage() {
        umVerifyHelper.accelerateLoginPage(3000000, object : UMPreLoginResultListener {
            override fun onTokenSuccess(vendor: String) {
                LogHelper.i("login", "预取号成功！")
            }

            override fun onTokenFailed(vendor: String, ret: String) {
                LogHelper.i("login", "预取号失败！")
            }
        })
    }

    fun getLoginToken(context: Context) {
        // When the environment check fails, the caller gets (false, "") at once instead of waiting
        // for a listener callback.
        if (umVerifyHelper.checkEnvAvailable()) {
            umVerifyHelper.getLoginToken(context, 30000)
        } else {
            Toast.makeText(context, "当前网络不支持，请检测蜂窝网络后重试", Toast.LENGTH_SHORT).show()
            onTokenResult?.invoke(false, "")
        }
    }

}
