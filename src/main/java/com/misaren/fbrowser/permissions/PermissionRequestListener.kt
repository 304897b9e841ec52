/*
 * Receives permission names together with matching grant and rationale arrays of equal length.
 */
package com.misaren.fbrowser.permissions

interface PermissionRequestListener {
    fun onRequestPermissionsResult(permissions: Array<out String>, grants: BooleanArray, shouldShowRequestPermissionRationales: BooleanArray)
}
