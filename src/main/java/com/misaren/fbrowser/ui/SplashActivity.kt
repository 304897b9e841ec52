/*
 * Shows a splash screen and then, the first time the activity resumes, decides where to go. If the
 * stored user-agreement flag is not set, it shows the agreement bottom sheet. Otherwise it opens
 * MainActivity and closes itself. The startToNext flag stops this choice from running more than
 * once, whether it comes from onResume or from the hidden skip button.
 */
package com.misaren.fbrowser.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.misaren.fbrowser.R
import com.misaren.fbrowser.view.AgreeBottomSheetDialog
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import com.umeng.message.PushAgent
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity:AppCompatActivity(){
    // Set by the first toNext call, so later resumes or skip taps return early and the dialog or
    // the MainActivity launch happens at most once per instance.
    private var startToNext = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView, so the layout inflates with
        // it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        //启动友盟
        PushAgent.getInstance(this).onAppStart()
        setContentView(R.layout.activity_splash)
        // The skip button is hidden but still wired to the same toNext path that onResume uses.
        btn_skip.visibility = View.GONE
        btn_skip.setOnClickListener {
            toNext()
        }
    }

    private fun toNext() {
        if (startToNext)return
        startToNext = true
        if (!isFinishing) {
            if (!SharedPreferenceBrowserStorage.getInstance().agreeUserAgreement){
                val agreeDialog = AgreeBottomSheetDialog()
                agreeDialog.show(supportFragmentManager,"agree")
            }else{
                MainActivity.start(this)
                finish()
            }
        }
    }

    // Navigation runs from onResume rather than onCreate, so it starts once the activity is in the
    // foreground.
    override fun onResume() {
        super.onResume()
        toNext()
    }
}
