/*
 * Holds the label, package name, version, install state and icon read from an apk file.
 */
package com.misaren.fbrowser.download

import android.graphics.drawable.Drawable

data class AppInfo(
    val label: CharSequence,
    val packageName: String,
    val versionName: String,
    var installed: Boolean,
    var icon: Drawable?
)
