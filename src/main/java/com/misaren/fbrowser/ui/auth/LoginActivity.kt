/*
 * One-tap login screen. The button shows a loading dialog and asks the QuickLoginManager singleton
 * for a token. The result returns through the onTokenResult callback set in onCreate. On success
 * the token goes to LoginViewModel.quickLogin; on failure a toast appears. The view model's failed
 * and success LiveData close the loading dialog, and success also finishes the activity. The
 * callback is cleared in onDestroy because the singleton outlives the screen.
 */
package com.misaren.fbrowser.ui.auth

import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.base.BaseActivity
import com.misaren.fbrowser.ui.setting.AboutActivity
import com.misaren.fbrowser.view.LoadingDialog
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {
    private lateinit var viewModel: LoginViewModel
    // Created on the first showLoading call and reused for each later tap.
    private var loadingDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setupToolbar(findViewById(R.id.toolbar))

        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)

        btn_quick_login.setOnClickListener {
            showLoading()
            // Passes the application context so the singleton is not handed the activity itself.
            QuickLoginManager.INSTANCE.getLoginToken(applicationContext)
        }

        // The callback lives on a shared singleton; each LoginActivity overwrites it, and
        // onDestroy clears it.
        QuickLoginManager.INSTANCE.onTokenResult = { success, token ->
            dismissLoading()
            if (success) {
                viewModel.quickLogin(token)
            } else {
                Toast.makeText(this, R.string.verify_failed, Toast.LENGTH_SHORT).show()
            }
        }

        // Shows the failure message, then hides the loading dialog.
        viewModel.failed.observe(this, { msg ->
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            dismissLoading()
        })

        viewModel.success.observe(this, {
            dismissLoading()
            Toast.makeText(this, R.string.sign_in_success, Toast.LENGTH_SHORT).show()
            finish()
        })

        tv_privacy_policy.setOnClickListener { AboutActivity.showPrivacyPolicy(this) }

        tv_user_agreement.setOnClickListener { AboutActivity.showUserAgreement(this) }
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so the singleton stops holding a lambda that captures
        // this activity.
        QuickLoginManager.INSTANCE.onTokenResult = null
        super.onDestroy()
    }

    private fun showLoading() {
        // Builds the dialog lazily the first time it is needed.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.Builder(this).create()
        }
        loadingDialog?.show()
    }

    private fun dismissLoading() {
        loadingDialog?.dismiss()
    }

}
