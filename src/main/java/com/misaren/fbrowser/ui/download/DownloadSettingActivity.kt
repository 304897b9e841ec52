/*
 * Shows the download settings screen by inflating its layout and setting up the toolbar through
 * BaseActivity's setupToolbar. storage is lazy and is not read in onCreate.
 */
package com.misaren.fbrowser.ui.download

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage

class DownloadSettingActivity : BaseActivity() {
    private val storage by lazy {
        SharedPreferenceBrowserStorage.getInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_setting)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
    }
}
