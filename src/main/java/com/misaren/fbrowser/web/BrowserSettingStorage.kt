package com.misaren.fbrowser.web

/**
 * The browser's settings, read and written as properties.
 */
interface BrowserSettingStorage {
    var defaultUrl: String?
    var browserSnapshot: String?
    var languageSelected: String?
    var nightMode: Boolean
    var globalIncognito: Boolean
    var translateEnabled: Boolean
    var searchEnginePosition: Int
    var downloadUseSystem: Boolean
    var javaScriptEnabled: Boolean
    var blockNetworkImage: Boolean
    var acceptThirdPartyCookies: Boolean
    var updateRecord: String?
    var agreeUserAgreement: Boolean
    var userAgent: String?
    var fontScale: Float
    var acceptCookie: Boolean
    var autoRecoverTabs: Boolean
    var askBeforeRecoverTabs: Boolean
    var dntEnabled: Boolean
    var geolocationEnabled: Boolean
    var adBlockEnabled: Boolean
    var stayHomeLastTime: Boolean
    var downloadMaxParallelRunningCount: Int
    var adHostsPath: String?
    var adHostsVersion: Int
    var autoSaveFormData: Boolean
    var notShowHotWords: Boolean
    var disableSearchGuess: Boolean
    var enabledJsAlertConfirm: Boolean
    var enabledSniffVideo: Boolean
    var enabledSniffAudio: Boolean
    var themeFollowSystem: Boolean
}
