package com.misaren.fbrowser.ui.qr

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.huawei.hms.ml.scan.HmsScan
import com.misaren.fbrowser.R
import com.misaren.fbrowser.extra.SearchEngineManager
import com.misaren.fbrowser.ui.MainActivity
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.utils.Utils
import java.net.URLEncoder

/**
 * Shows a text shared with the app or a scanned code that is no web address, to open it as an
 * address, search it with the current engine, or copy it.
 */
class ScanResultActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_result)
        setupToolbar(findViewById<Toolbar>(R.id.toolbar))
        // MainActivity puts a shared text under the share string, a scan under RESULT.
        val text = intent.getStringExtra(getString(R.string.share))
            ?: intent.getParcelableExtra<HmsScan>(MainActivity.RESULT)?.originalValue
            ?: ""
        findViewById<TextView>(R.id.tv_result).text = text
        findViewById<View>(R.id.btn_open).apply {
            visibility = if (Patterns.WEB_URL.matcher(text).matches()) View.VISIBLE else View.GONE
            setOnClickListener {
                MainActivity.start(this@ScanResultActivity, text)
                finish()
            }
        }
        findViewById<View>(R.id.btn_search).setOnClickListener {
            MainActivity.start(this, SearchEngineManager.currentEngine().url + URLEncoder.encode(text, "UTF-8"))
            finish()
        }
        findViewById<View>(R.id.btn_copy).setOnClickListener {
            Utils.copyText(this, text)
        }
    }
}
