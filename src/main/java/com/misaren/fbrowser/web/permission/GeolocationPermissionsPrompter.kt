/*
 * Answers a web page's request for location access in three stages. It first asks Android for the
 * fine location permission through PermissionRer. It then looks up a decision stored for the
 * page's origin. Only if no decision is stored does it show a dialog, whose answer is passed to
 * the WebView callback and saved. Each answer passes false as the retain flag, so the WebView does
 * not keep the decision itself and the stored row is the only record.
 */
package com.misaren.fbrowser.web.permission

import android.Manifest
import android.webkit.GeolocationPermissions
import android.webkit.WebView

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

class GeolocationPermissionsPrompter {

    companion object {
        fun onGeolocationPermissionsShowPrompt(activity: FragmentActivity, webView: WebView,
                                               origin: String?, callback: GeolocationPermissions.Callback) {
            // The subscriber gets whether the system permission was granted, and only then are
            // stored or user decisions consulted.
            PermissionRer.with(activity)
                    .request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe { granted: Boolean ->
                        if (granted) {
                            checkDatabase(activity, webView, origin, callback)
                        } else {
                            // Without the system permission the page is answered no at once.
                            callback.invoke(origin, false, false)
                        }
                    }
        }

        // Reuses a stored decision for the origin, otherwise asks the user
        private fun checkDatabase(activity: FragmentActivity, webView: WebView, origin: String?,
                                  callback: GeolocationPermissions.Callback) {
            if (origin != null) {
                // The database read runs off the main thread in GlobalScope, so it is not tied to
                // the activity's lifetime.
                GlobalScope.launch {
                    val hostPermissions = AppDatabase.getInstance()
                            .hostPermissionsDao()
                            .load(origin, Manifest.permission.ACCESS_FINE_LOCATION)

                    // Switches back to the main thread because the dialog must be built and shown
                    // there.
                    withContext(Dispatchers.Main) {
                        if (hostPermissions != null) {
                            // A stored row answers with its saved grant value, so the user is not
                            // prompted again for this origin.
                            callback.invoke(origin, hostPermissions.grant, false)
                        } else {
                            showDialog(activity, webView, origin, callback)
                        }
                    }
                }
            }
        }

        private fun showDialog(activity: FragmentActivity, webView: WebView, origin: String,
                               callback: GeolocationPermissions.Callback) {
            MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.title_request_permission)
                    .setMessage(activity.getString(R.string.msg_request_geolocation_permission, origin))
                    .setPositiveButton(R.string.accept) { _, _ ->
                        callback.invoke(origin, true, false)
                        // The title is read when the button is pressed. Cancel saves nothing and
                        // calls no callback, so the dialog appears again on the next request.
                        savePermission(webView.title, origin, true)
                    }
                    .setNegativeButton(R.string.decline) { _, _ ->
                        callback.invoke(origin, false, false)
                        savePermission(webView.title, origin, false)
                    }
                    .setNeutralButton(android.R.string.cancel, null)
                    .show()
        }

        private fun savePermission(title: String?, origin: String, grant: Boolean) {
            // The insert runs on the IO dispatcher and is not awaited, because the callback has
            // already been answered.
            GlobalScope.launch(Dispatchers.IO) {
                AppDatabase.getInstance()
                        .hostPermissionsDao()
                        .insert(HostPermissions(0, origin, title,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                grant))
            }
        }

    }

}
