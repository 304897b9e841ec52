/*
 * Shows the host settings screen, where each of two rows, when tapped, adds a fresh fragment over
 * the whole window content (android.R.id.content) on its own named back-stack entry, so Back
 * removes it and returns here: one row opens the HostPermissionsFragment list, the other the
 * HostOpenSchemeFragment.
 */
package com.misaren.fbrowser.ui.setting.hostsetting

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.base.BaseActivity

class SettingHostActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_host)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setupToolbar(toolbar)
        findViewById<TextView>(R.id.settings_website_permission).setOnClickListener {
            val fragment = HostPermissionsFragment.newInstance()
            // As the primary navigation fragment, its child back stack (a host's details) is
            // popped by Back before this entry.
            supportFragmentManager
                .beginTransaction()
                .addToBackStack("hosts")
                .add(android.R.id.content, fragment)
                .setPrimaryNavigationFragment(fragment)
                .commit()
        }

        // This fragment is not made the primary navigation fragment, so Back pops the "open" entry
        // itself.
        findViewById<TextView>(R.id.settings_website_open).setOnClickListener {
            supportFragmentManager
                .beginTransaction()
                .addToBackStack("open")
                .add(android.R.id.content, HostOpenSchemeFragment.newInstance())
                .commit()
        }
    }
}
