// Stand-in for com.umeng.analytics.MobclickAgent (Umeng Analytics, a vendor SDK): the analytics
// service is not rebuilt; every report is kept in memory, in order, for the app and tests to read.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {

    /** One report: what was called and with what, e.g. ("onEvent", "menu_setting"). */
    data class Report(val name: String, val value: String?)

    val reports: MutableList<Report> = mutableListOf()

    /** The signed-in profile, from onProfileSignIn until onProfileSignOff. */
    var profileId: String? = null
        private set

    fun onPageStart(page: String?) {
        reports += Report("onPageStart", page)
    }

    fun onPageEnd(page: String?) {
        reports += Report("onPageEnd", page)
    }

    fun onProfileSignIn(id: String) {
        profileId = id
        reports += Report("onProfileSignIn", id)
    }

    fun onProfileSignOff() {
        reports += Report("onProfileSignOff", profileId)
        profileId = null
    }

    fun onEvent(context: Context, eventId: String) {
        reports += Report("onEvent", eventId)
    }
}
