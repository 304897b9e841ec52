package com.misaren.fbrowser.web

import androidx.lifecycle.MutableLiveData

/**
 * The settings that open web views follow, each pushed here when it changes.
 */
class BrowserSettingObservable {
    val userAgent = MutableLiveData<String?>()
    val fontScale = MutableLiveData<Float>()
    val acceptThirdPartyCookies = MutableLiveData<Boolean>()
    val blockNetworkImage = MutableLiveData<Boolean>()
    val javaScriptEnabled = MutableLiveData<Boolean>()
    val globalIncognito = MutableLiveData<Boolean>()
    val geolocationEnabled = MutableLiveData<Boolean>()
    val acceptCookie = MutableLiveData<Boolean>()
}
