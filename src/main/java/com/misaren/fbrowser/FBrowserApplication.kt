package com.misaren.fbrowser

import android.app.Application
import com.github.florent37.application.provider.ActivityProvider
import com.misaren.fbrowser.utils.ContextHolder

/**
 * The manifest's Application: sets up what the rest of the app expects to be running.
 */
class FBrowserApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ContextHolder.context = this
        registerActivityLifecycleCallbacks(ActivityProvider)
    }
}
