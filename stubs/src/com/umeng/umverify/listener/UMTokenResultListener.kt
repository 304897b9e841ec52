// Stand-in for com.umeng.umverify.listener.UMTokenResultListener (Umeng one-click login, a vendor
// SDK): receives each token result as the JSON of a UMTokenRet.
package com.umeng.umverify.listener

interface UMTokenResultListener {
    fun onTokenSuccess(ret: String?)
    fun onTokenFailed(ret: String?)
}
