/*
 * Checks the account screen from start to sign-out. A user signed in through UserSignInHandler is
 * stored, read back after the singletons are reset, and shown in the action bar with an unsynced
 * bookmark line. Sign-out happens only after the dialog's positive button. The stubbed analytics
 * agent must then hold exactly one sign-in report followed by one sign-off report.
 */
package com.misaren.fbrowser.ui.user

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.User
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.auth.UserSignInHandler
import com.misaren.fbrowser.ui.auth.waitFor
import com.umeng.analytics.MobclickAgent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UserActivityTest {
    @Before
    fun setUp() {
        resetSingletons()
        // Reports left by earlier tests would otherwise sit ahead of this test's entries in the
        // list compared at the end.
        MobclickAgent.reports.clear()
    }

    @After
    fun tearDown() = resetSingletons()

    @Test
    fun storedUserIsShownAndSignsOutAfterConfirming() {
        UserSignInHandler.getInstance().signIn(User(7, "Alice", "", 0, "13800000007", "t-7", "2024-01-01 08:00:00"))
        resetSingletons() // a new start reads the stored user back
        val activity = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        assertEquals("Alice", activity.supportActionBar!!.title)
        assertEquals(activity.getString(R.string.sync_bookmarks_time, activity.getString(R.string.unsynced)),
            activity.findViewById<android.widget.TextView>(R.id.tv_sync_bookmark_text).text.toString())

        val signOut = activity.findViewById<View>(R.id.layout_sign_out)
        // The first dialog is cancelled with the negative button, so the user must stay signed in
        // and the activity must keep running.
        signOut.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(UserSignInHandler.getInstance().isSigned())
        assertFalse(activity.isFinishing)

        signOut.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Sign-out finishes the activity asynchronously, so the test polls for it instead of
        // asserting at once.
        waitFor { activity.isFinishing }
        assertFalse(UserSignInHandler.getInstance().isSigned())
        assertNull(UserSignInHandler.getInstance().userInfoChanged.value)
        assertEquals(listOf("onProfileSignIn", "onProfileSignOff"), MobclickAgent.reports.map { it.name })
    }
}
