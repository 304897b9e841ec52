// Stand-in for com.umeng.umverify.model.UMTokenRet (Umeng one-click login, a vendor SDK): a token
// result as parsed from its JSON.
package com.umeng.umverify.model

class UMTokenRet {
    var code: String? = null
    var token: String = ""
}
