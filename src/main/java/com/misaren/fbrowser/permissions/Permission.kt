/*
 * Records one permission's name, its grant result and whether a rationale should be shown.
 */
package com.misaren.fbrowser.permissions

data class Permission(val name: String, var granted: Boolean = false, val shouldShowRequestPermissionRationale: Boolean = false)
