// Stand-in for com.umeng.message.PushAgent (Umeng Push, a vendor SDK): the push service is not
// rebuilt; an app start is counted and nothing is sent anywhere.
package com.umeng.message

import android.content.Context

class PushAgent private constructor() {

    companion object {
        private val instance = PushAgent()

        @JvmStatic
        fun getInstance(context: Context): PushAgent = instance
    }

    /** How many times the app reported a start. */
    var appStarts = 0
        private set

    fun onAppStart() {
        appStarts++
    }
}
