/*
 * A Floo not-found handler that opens a new tab for the decoded `web` query parameter; a route
 * ending in ?web=page posts NEW_TAB with "page". With no such parameter, it returns false and
 * leaves the route unhandled.
 */
package com.misaren.fbrowser.config

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.misaren.eventbus.sendEvent
import me.drakeet.floo.TargetNotFoundHandler

/**
 * 如果有网络页面参数则新建标签页
 */
class NewTabIfHasWebParamsHandler : TargetNotFoundHandler {
    override fun onTargetNotFound(
        context: Context,
        sourceUri: Uri,
        extras: Bundle,
        intentFlags: Int?
    ): Boolean {
        val paramUrl: String? = sourceUri.getQueryParameter("web")
        paramUrl ?: return false
        sendEvent(Events.NEW_TAB, paramUrl)
        return true
    }

}
