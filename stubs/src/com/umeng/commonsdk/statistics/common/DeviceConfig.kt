// Stand-in for com.umeng.commonsdk.statistics.common.DeviceConfig (Umeng common SDK, a vendor SDK):
// this device's id and network hardware address, read from the platform.
package com.umeng.commonsdk.statistics.common

import android.content.Context
import android.provider.Settings
import java.net.NetworkInterface

object DeviceConfig {

    @JvmStatic
    fun getDeviceIdForGeneral(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** The first hardware address among the network interfaces, as aa:bb:cc:dd:ee:ff, or "". */
    @JvmStatic
    fun getMac(context: Context): String {
        val address = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .firstNotNullOfOrNull { it.hardwareAddress?.takeIf { bytes -> bytes.isNotEmpty() } }
            ?: return ""
        return address.joinToString(":") { "%02x".format(it) }
    }
}
