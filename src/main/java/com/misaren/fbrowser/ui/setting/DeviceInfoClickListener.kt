/*
 * When tapped, asks Utils for test device info for the About screen and, if it returns any, logs
 * it as JSON under the DeviceInfo tag.
 */
package com.misaren.fbrowser.ui.setting

import android.util.Log
import android.view.View
import com.alibaba.fastjson.JSON
import com.misaren.fbrowser.utils.Utils

internal class DeviceInfoClickListener(private val activity: AboutActivity) :
    View.OnClickListener {
    private fun info(): String? {
        val testDeviceInfo = Utils.getTestDeviceInfo(activity) ?: return null
        return "${JSON.toJSON(testDeviceInfo)} "
    }

    override fun onClick(v: View) {
        info()?.let { Log.e("DeviceInfo", it) }
    }
}
