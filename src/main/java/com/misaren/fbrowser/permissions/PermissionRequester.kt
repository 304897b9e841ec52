/*
 * Builder-style API in which request names the permissions and then a subscribe overload chooses
 * how results arrive, from raw arrays down to a single all-granted flag.
 */
package com.misaren.fbrowser.permissions

interface PermissionRequester {
    fun request(vararg permissions: String): PermissionRequester
    fun subscribe(listener: PermissionRequestListener)
    fun subscribe(callback: (permissions: Array<out String>, grants: BooleanArray, shouldShowRequestPermissionRationales: BooleanArray) -> Unit)
    fun subscribe(callback: (allGranted: Boolean) -> Unit)
    fun subscribe(callback: (allGranted: Boolean, requestedPermissions: Array<Permission>) -> Unit)
}
