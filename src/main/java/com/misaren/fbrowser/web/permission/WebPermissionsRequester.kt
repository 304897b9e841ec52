/*
 * Answers a WebView PermissionRequest by mapping the page's requested resources to Android runtime
 * permissions and asking the system for them through PermissionRer. For each permission the system
 * grants, a decision stored for the page's origin in AppDatabase is applied; if none is stored, a
 * dialog asks the user. Accept or decline answers the request and is saved through savePermission,
 * so later requests from that origin skip the dialog. Database reads run in GlobalScope
 * coroutines, and the request is answered on the main thread.
 */
package com.misaren.fbrowser.web.permission

import android.Manifest
import android.content.DialogInterface
import android.os.Build
import android.webkit.PermissionRequest
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.HostPermissions
import com.misaren.fbrowser.permissions.PermissionRer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object WebPermissionsRequester {
    fun onPermissionRequest(request: PermissionRequest, activity: FragmentActivity) {
        // PermissionRequest exists only from API 21, so on older systems the request is left
        // untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        val origin = request.origin.toString()
        val androidPermissions = arrayListOf<String>()
        // The request's resources matching androidPermissions, index for index.
        val matchedResources = arrayListOf<String>()
        // Collects the labels of every mapped resource, so each dialog names all of them even
        // though one dialog is shown per permission.
        var msg = ""
        val resources = request.resources
        resources.forEach {
            // Only audio capture is mapped; any other resource is left out of both lists and is
            // never granted.
            when (it) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                    androidPermissions.add(Manifest.permission.RECORD_AUDIO)
                    matchedResources.add(it)
                    msg += activity.getString(R.string.record_audio)
                }
            }
        }
        // Nothing the browser can grant (a camera request, say): the page is answered no.
        if (androidPermissions.isEmpty()) return request.deny()
        PermissionRer.with(activity).request(*androidPermissions.toTypedArray()).subscribe { _, needPermissions ->
            for (permission in needPermissions) {
                // The system refused: the page gets no.
                if (!permission.granted) {
                    request.deny()
                    continue
                }
                // The DAO load runs off the main thread in a coroutine that is not tied to the
                // activity's lifecycle.
                GlobalScope.launch {
                    // A stored decision for this host is honoured without asking again
                    val hostPermissions = AppDatabase.getInstance()
                        .hostPermissionsDao().load(origin, permission.name)
                    withContext(Dispatchers.Main) {
                        if (hostPermissions != null) {
                            // indexOf maps the Android permission back to its web resource:
                            // RECORD_AUDIO at index 0 gives RESOURCE_AUDIO_CAPTURE at index 0 of
                            // matchedResources.
                            if (hostPermissions.grant) request.grant(arrayOf(matchedResources[androidPermissions.indexOf(permission.name)]))
                            else request.deny()
                            return@withContext
                        }
                        showDialog(
                            request,
                            activity,
                            arrayOf(matchedResources[androidPermissions.indexOf(permission.name)]),
                            origin,
                            msg,
                            permission.name
                        )
                    }
                }
            }
        }
    }

    private fun showDialog(
        request: PermissionRequest,
        activity: FragmentActivity,
        resources: Array<String>,
        origin: String,
        msg: String,
        permission: String
    ) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.title_request_permission)
            .setMessage(
                activity.getString(
                    R.string.msg_request_format_permission,
                    origin,
                    msg
                )
            )
            .setPositiveButton(
                R.string.accept
            ) { _: DialogInterface?, _: Int ->
                request.grant(resources)
                // The origin is stored as both title and origin.
                savePermission(origin, origin, permission, true)
            }
            .setNegativeButton(R.string.decline) { _: DialogInterface?, _: Int ->
                request.deny()
                savePermission(origin, origin, permission, false)
            }
            .setNeutralButton(android.R.string.cancel, null)
            .show()
    }

    private fun savePermission(title: String, origin: String, permission: String, grant: Boolean) {
        // Writes on the IO dispatcher in a coroutine that outlives the dialog, so the answer is
        // saved even if the activity closes.
        GlobalScope.launch(Dispatchers.IO) {
            val hostPermissions = HostPermissions(0,origin, title, permission, grant)
            AppDatabase.getInstance()
                .hostPermissionsDao().insert(hostPermissions)
        }
    }
}
