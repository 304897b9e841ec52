/*
 * Tests LoginActivity and LoginViewModel against StubServer. One-click login signs in through
 * UserSignInHandler, a rejected token shows the server's message, and the agreement links open a
 * WebBottomSheetFragment. Requests finish on other threads, so waitFor sleeps and idles the main
 * looper until their callbacks have run. Each test resets singletons, starts the server and clears
 * MobclickAgent.reports before running, so sign-in state and the analytics events checked come
 * from that test only.
 */
package com.misaren.fbrowser.ui.auth

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.misaren.fbrowser.R
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.view.LoadingDialog
import com.misaren.fbrowser.view.WebBottomSheetFragment
import com.umeng.analytics.MobclickAgent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** Runs the main looper until [done] holds (work on other threads, e.g. requests, posts back to it). */
fun waitFor(done: () -> Boolean) {
    // Fails with "timed out" after 10 s, so a condition that never holds stops the test instead of
    // hanging it.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep gives other threads time to post, and idle then runs what they posted on the
        // main looper.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // One more idle after the condition holds, so callbacks posted right after it became true have
    // also run.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * A getter, so each use calls getInstance() again rather than keeping the instance from when
     * the test object was built.
     */
    private val signIn get() = UserSignInHandler.getInstance()

    @Before
    fun setUp() {
        resetSingletons()
        StubServer.start()
        // Cleared so the sign-in report check below sees only this test's entries.
        MobclickAgent.reports.clear()
    }

    @After
    fun tearDown() = resetSingletons()

    @Test
    fun oneClickLoginSignsInAndCloses() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_quick_login).performClick()
        // The loading dialog must be showing before the request returns; it is kept to check later
        // that it was dismissed.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading is LoadingDialog && loading.isShowing)

        // The activity finishes after a successful sign-in, so finishing marks the end of the
        // request.
        waitFor { activity.isFinishing }
        val user = signIn.user!!
        assertTrue(signIn.isSigned() && signIn.getToken()!!.isNotEmpty())
        // What the menu sheet header shows comes from here.
        assertEquals(user, signIn.userInfoChanged.value)
        assertFalse(loading.isShowing)
        assertEquals(activity.getString(R.string.sign_in_success), ShadowToast.getTextOfLatestToast())
        // Exactly one onProfileSignIn report, carrying the user id as a string.
        assertEquals(listOf(MobclickAgent.Report("onProfileSignIn", user.id.toString())),
            MobclickAgent.reports.filter { it.name == "onProfileSignIn" })
    }

    @Test
    fun rejectedLoginShowsTheServerMessageAndStays() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // An empty token goes straight through the view model, bypassing the button.
        ViewModelProvider(activity).get(LoginViewModel::class.java).quickLogin("")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The toast shows the server's error text unchanged, and the user stays signed out on the
        // screen.
        assertEquals("um_token is required", ShadowToast.getTextOfLatestToast())
        assertFalse(signIn.isSigned() || activity.isFinishing)
    }

    @Test
    fun theAgreementLinksOpenTheirPagesInASheet() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tv_user_agreement).performClick()
        // Idles so the fragment transaction started by the click has run before the sheet is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("webBottomSheet") as WebBottomSheetFragment
        assertEquals("User agreement", sheet.requireView().findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("https://legal.example/law/privacy2/service4.html?p=FBrowser",
            shadowOf(sheet.requireView().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
