/*
 * Gives each activity one tagged headless request fragment, creating and attaching it on first
 * use.
 */
package com.misaren.fbrowser.permissions

import androidx.fragment.app.FragmentActivity

object PermissionRer {
    private const val TAG = "PermissionRer"

    fun with(activity: FragmentActivity): PermissionRequester {
        val fragmentManager = activity.supportFragmentManager
        var currentFragment = fragmentManager.findFragmentByTag(TAG) as PermissionRequestFragment?
        if (currentFragment == null) {
            currentFragment = PermissionRequestFragment()
            // Committing now attaches the fragment before it is returned, even after state has
            // been saved.
            fragmentManager.beginTransaction().add(currentFragment, TAG).commitNowAllowingStateLoss()
        }
        return currentFragment
    }
}
