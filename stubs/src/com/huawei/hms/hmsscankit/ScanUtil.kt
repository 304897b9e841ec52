// Stand-in for com.huawei.hms.hmsscankit.ScanUtil (Huawei ScanKit, a vendor SDK): no camera scanner
// is rebuilt; a scan opens ScanActivity, whose result reaches the caller's onActivityResult.
package com.huawei.hms.hmsscankit

import android.app.Activity
import android.content.Intent
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

object ScanUtil {
    /** The result extra: the scanned HmsScan. */
    const val RESULT = "SCAN_RESULT"

    @JvmStatic
    fun startScan(activity: Activity, requestCode: Int, options: HmsScanAnalyzerOptions) {
        activity.startActivityForResult(Intent(activity, ScanActivity::class.java), requestCode)
    }
}
