// Stand-in for com.github.florent37.application.provider.ActivityProvider (florent37
// ApplicationProvider, a JitPack-only library): the activity now resumed, followed through the
// Application's activity lifecycle callbacks (registered by FBrowserApplication).
package com.github.florent37.application.provider

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

object ActivityProvider : Application.ActivityLifecycleCallbacks {

    private var resumed: WeakReference<Activity>? = null

    /** The resumed activity, or null while none is. */
    fun getCurrentActivity(): Activity? = resumed?.get()

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
