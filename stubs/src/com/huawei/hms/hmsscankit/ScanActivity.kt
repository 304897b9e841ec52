// Stand-in for Huawei ScanKit's camera scan screen (a vendor SDK and a device, not rebuilt): it
// returns as scanned the text in its EXTRA_TEXT extra (put there by a test or the launcher), and
// cancels when there is none.
package com.huawei.hms.hmsscankit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.huawei.hms.ml.scan.HmsScan

class ScanActivity : Activity() {

    companion object {
        const val EXTRA_TEXT = "scan_text"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = intent.getStringExtra(EXTRA_TEXT)
        if (text == null) {
            setResult(RESULT_CANCELED)
        } else {
            setResult(RESULT_OK, Intent().putExtra(ScanUtil.RESULT, HmsScan.of(text)))
        }
        finish()
    }
}
