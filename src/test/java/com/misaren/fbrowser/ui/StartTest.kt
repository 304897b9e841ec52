/*
 * Drives the app's start path with Robolectric, beginning from SplashActivity launched with a
 * launcher intent. A test taps a button in the agreement sheet tagged "agree", then reads which
 * activity was started next and whether the splash is finishing. The agreement flag and the guide
 * version live in preference stores, so the path taken depends on what earlier steps in the same
 * test stored. The last test drives GuideActivity on its own.
 */
package com.misaren.fbrowser.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.misaren.fbrowser.R
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.guide.GuideActivity
import com.misaren.fbrowser.view.AgreeBottomSheetDialog
import com.misaren.fbrowser.web.SharedPreferenceBrowserStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start as the launcher starts it: splash, agreement, guide, then the browser. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun tearDown() = resetSingletons()

    private fun launch(): SplashActivity {
        // The same ACTION_MAIN plus CATEGORY_LAUNCHER intent the launcher sends.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() runs create, start and resume; idling the main looper afterwards runs work
        // posted during startup before tap looks for the sheet.
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Finds the agreement sheet by its fragment tag, clicks a button in its view, then idles the
     * looper so the click's effects have run.
     */
    private fun SplashActivity.tap(button: Int) {
        (supportFragmentManager.findFragmentByTag("agree") as AgreeBottomSheetDialog)
            .requireView().findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when nothing was started; Robolectric removes the intent it returns, so each call
     * yields the next started activity.
     */
    private fun SplashActivity.next() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun firstStartAgreementLeadsToTheGuide() {
        val splash = launch()
        splash.tap(R.id.btn_agree)
        assertTrue(SharedPreferenceBrowserStorage.getInstance().agreeUserAgreement)
        assertEquals(GuideActivity::class.java.name, splash.next())
        assertTrue(splash.isFinishing)
        // The guide is due once per version: the next start goes straight to the browser.
        assertEquals(MainActivity::class.java.name, launch().next())
    }

    @Test
    fun agreementAfterThisVersionsGuideLeadsToTheBrowser() {
        // With the guide version already stored, agreeing skips the guide.
        SharedPreferenceInstructionStorage.getInstance().guideVersionCode = 17
        val splash = launch()
        splash.tap(R.id.btn_agree)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The browser is told it was started from another activity, not from the launcher.
        assertEquals("action_start_from_other_activity", next.action)
    }

    @Test
    fun refusingTheAgreementClosesTheApp() {
        val splash = launch()
        splash.tap(R.id.btn_disagree)
        assertTrue(splash.isFinishing)
        // Refusing starts nothing and leaves the agreement flag false.
        assertNull(splash.next())
        assertFalse(SharedPreferenceBrowserStorage.getInstance().agreeUserAgreement)
    }

    @Test
    fun guidePagesThroughItsPicturesToTheBrowser() {
        // Built directly, with no splash or agreement before it.
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val next = guide.findViewById<View>(R.id.tv_next)
        next.performClick()
        next.performClick()
        // Two clicks move the pager from page 0 to page 2 without starting anything; the third
        // click, on that last page, starts the browser and finishes the guide.
        assertEquals(2, guide.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        assertNull(shadowOf(guide).nextStartedActivity)
        next.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
        assertTrue(guide.isFinishing)
    }
}
