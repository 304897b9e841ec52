/*
 * Decorates every outgoing OkHttp request before passing it down the chain. It adds a token header
 * when the user has one, fixed query parameters for the sync host, and Connection: close on each
 * request.
 */
package com.misaren.fbrowser.data.remote.interceptors

import com.misaren.fbrowser.ui.auth.UserSignInHandler
import okhttp3.Interceptor
import okhttp3.Response

class CommonParamsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        val userSignInHandler = UserSignInHandler.getInstance()
        val token = userSignInHandler.getToken()
        // With no token, the original headers pass through untouched.
        if (token != null) {
            builder.headers(request.headers().newBuilder().add("token", token).build())
        }
        val host = request.url().host()
        // This is a substring match, so any host containing this name gets the extra parameters.
        if (host.contains("sync.app.example")) {
            val urlBuilder = request.url().newBuilder()
            urlBuilder.addQueryParameter("vc", 17.toString())
            urlBuilder.addQueryParameter("chl", "xiaoshuo")
            builder.url(urlBuilder.build())
        }
        builder.addHeader("Connection", "close")
        return chain.proceed(builder.build())
    }
}
