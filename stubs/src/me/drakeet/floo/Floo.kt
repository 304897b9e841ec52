/*
 * Stand-in for the Floo router (me.drakeet.floo, not served here); written from this app's callers.
 * A URL goes to the app's own activity that claims it in the manifest (a VIEW intent-filter naming
 * its scheme and host, e.g. fbrowser://bookshelf); any other URL goes down the registered
 * TargetNotFoundHandler chain.
 */
package me.drakeet.floo

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle

object Floo {
    private val configuration = Configuration()

    fun configuration(): Configuration = configuration

    fun navigation(context: Context, url: String): Navigation =
        Navigation(context, Uri.parse(url), configuration.targetNotFoundHandlers)
}

class Configuration {
    internal val targetNotFoundHandlers = mutableListOf<TargetNotFoundHandler>()

    fun addTargetNotFoundHandler(handler: TargetNotFoundHandler): Configuration {
        targetNotFoundHandlers.add(handler)
        return this
    }
}

class Navigation internal constructor(
    private val context: Context,
    private val uri: Uri,
    private val handlers: List<TargetNotFoundHandler>
) {
    // A context that is no activity can only start activities in a new task.
    private val intentFlags: Int? = if (context is Activity) null else Intent.FLAG_ACTIVITY_NEW_TASK

    fun start() {
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(context.packageName)
        // Only a filter that names the host claims the URL; a scheme-wide filter is no route.
        val target = context.packageManager
            .queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)
            .firstOrNull { it.filter != null && it.filter.countDataAuthorities() > 0 }
        if (target != null) {
            intent.component = ComponentName(target.activityInfo.packageName, target.activityInfo.name)
            intentFlags?.let { intent.addFlags(it) }
            context.startActivity(intent)
            return
        }
        val extras = Bundle()
        for (handler in handlers) {
            if (handler.onTargetNotFound(context, uri, extras, intentFlags)) return
        }
    }
}
