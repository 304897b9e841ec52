/*
 * Runs runtime permission requests from a headless fragment and hands the results to one
 * subscriber. Callers first call request with permission names, which only stores them, and then
 * call subscribe; setting the listener is what starts the actual request. The system answers in
 * onRequestPermissionsResult, where grant codes are turned into booleans alongside rationale flags
 * and passed to the listener. Each subscribe overload wraps that listener differently.
 */
package com.misaren.fbrowser.permissions

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.Fragment

class PermissionRequestFragment : Fragment(), PermissionRequester {
    companion object {
        /**
         * Results that carry any other request code are ignored.
         */
        private const val REQUEST_CODE = 312
    }

    private var permissions: Array<out String>? = null

    // Setting a listener immediately starts the pending request
    private var requestListener: PermissionRequestListener? = null
        set(value) {
            field = value
            if (value != null) request()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and with it the listener, across configuration changes while the
        // dialog is open.
        retainInstance = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the listener so that no result is delivered to it after the fragment is gone.
        requestListener = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE) {
            // grants[i] and the rationale flag at index i line up with permissions[i].
            val grants = BooleanArray(permissions.size)
            val shouldShowRequestPermissionRationales = BooleanArray(permissions.size)
            permissions.forEachIndexed { index, it ->
                grants[index] = grantResults[index] == PackageManager.PERMISSION_GRANTED
                shouldShowRequestPermissionRationales[index] = shouldShowRequestPermissionRationale(it)
            }
            requestListener?.onRequestPermissionsResult(permissions, grants, shouldShowRequestPermissionRationales)
        }
    }

    override fun request(vararg permissions: String): PermissionRequester {
        // Only stores the names; the request starts when a listener is set.
        this.permissions = permissions
        return this
    }

    override fun subscribe(listener: PermissionRequestListener) {
        // Subscribing before calling request leaves permissions null, so nothing is requested.
        requestListener = listener
    }

    override fun subscribe(callback: (permissions: Array<out String>, grants: BooleanArray, shouldShowRequestPermissionRationales: BooleanArray) -> Unit) {
        requestListener = object : PermissionRequestListener {
            override fun onRequestPermissionsResult(permissions: Array<out String>, grants: BooleanArray, shouldShowRequestPermissionRationales: BooleanArray) {
                callback.invoke(permissions, grants, shouldShowRequestPermissionRationales)
            }
        }
    }

    override fun subscribe(callback: (Boolean) -> Unit) {
        requestListener = object : PermissionRequestListener {
            override fun onRequestPermissionsResult(permissions: Array<out String>, grants: BooleanArray, shouldShowRequestPermissionRationales: BooleanArray) {
                // Reports false at the first denial and true otherwise, including when no results
                // arrive.
                for (granted in grants) {
                    if (!granted) {
                        callback.invoke(false)
                        return
                    }
                }
                callback.invoke(true)
            }
        }
    }

    override fun subscribe(callback: (allGranted: Boolean, requestedPermissions: Array<Permission>) -> Unit) {
        requestListener = object : PermissionRequestListener {
            override fun onRequestPermissionsResult(permissions: Array<out String>, grants: BooleanArray, shouldShowRequestPermissionRationales: BooleanArray) {
                // For example, CAMERA granted and RECORD_AUDIO denied give allGranted false and
                // two Permission entries in request order.
                val length = permissions.size
                val requested = mutableListOf<Permission>()
                var allGranted = true
                for (i in 0 until length) {
                    if (allGranted && !grants[i]) {
                        allGranted = false
                    }
                    requested.add(Permission(permissions[i], grants[i], shouldShowRequestPermissionRationales[i]))
                }
                callback.invoke(allGranted, requested.toTypedArray())
            }
        }
    }

    private fun request() {
        this.permissions?.let {
            // The overlay permission cannot be requested at runtime, so its current state is reported directly
            if (it.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                // Below M, no settings check is made and the permission counts as granted.
                val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Settings.canDrawOverlays(context)
                } else
                    true
                this.requestListener?.onRequestPermissionsResult(arrayOf(Manifest.permission.SYSTEM_ALERT_WINDOW), booleanArrayOf(granted), booleanArrayOf(!granted))
            } else
                requestPermissions(it, REQUEST_CODE)
        }
    }
}
