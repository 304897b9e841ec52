package com.misaren.fbrowser

import android.app.Application
import com.misaren.fbrowser.config.DefaultHandler
import com.misaren.fbrowser.config.NewTabIfHasWebParamsHandler
import com.misaren.fbrowser.config.TryToOpenSchemeIfExistHandler
import com.github.florent37.application.provider.ActivityProvider
import com.misaren.fbrowser.download.DownloadManager
import com.misaren.fbrowser.extra.ActivityCount
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.CrashHandler
import me.drakeet.floo.Floo

/**
 * The manifest's Application: sets up what the rest of the app expects to be running.
 */
class FBrowserApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ContextHolder.context = this
        // Network failures left uncaught end quietly; a server's error code is shown to the user.
        CrashHandler.setup()
        // URLs no activity of the app claims: another app's scheme, then a "web" parameter, then the
        // URL itself in a tab.
        Floo.configuration()
            .addTargetNotFoundHandler(TryToOpenSchemeIfExistHandler())
            .addTargetNotFoundHandler(NewTabIfHasWebParamsHandler())
            .addTargetNotFoundHandler(DefaultHandler())
        registerActivityLifecycleCallbacks(ActivityProvider)
        // The activity count, and the floating music button following the shown activity.
        ActivityCount.listen(this)
        // Sets up OkDownload before anything else asks it for its instance, and loads the download list.
        DownloadManager.instance
    }
}
