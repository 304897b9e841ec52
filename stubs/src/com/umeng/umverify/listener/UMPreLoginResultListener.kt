// Stand-in for com.umeng.umverify.listener.UMPreLoginResultListener (Umeng one-click login, a vendor
// SDK): the result of preparing the login page.
package com.umeng.umverify.listener

interface UMPreLoginResultListener {
    fun onTokenSuccess(vendor: String)
    fun onTokenFailed(vendor: String, ret: String)
}
