/*
 * Reports each fragment to Umeng analytics as a page under its class's simple name, starting it on
 * resume and ending it on pause.
 */
package com.misaren.fbrowser.ui.base

import androidx.fragment.app.Fragment
import com.umeng.analytics.MobclickAgent

abstract class BaseFragment : Fragment() {
    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(this::class.simpleName)
    }
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(this::class.simpleName)
    }
}
