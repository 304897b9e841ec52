/*
 * Checks the woven ActivityAspect only through what it leaves behind: a method marked
 * @OnEventReport adds one "onEvent" entry to MobclickAgent.reports while a network is active and
 * none once it is gone, and an activity's onCreate and onDestroy each leave one line under the
 * "Aspect" log tag. setUp empties the shared report list before each test and tearDown resets the
 * app's singletons, so entries from one test never reach the next.
 */
package com.misaren.fbrowser.aspect

import android.content.Context
import android.net.ConnectivityManager
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.auth.LoginActivity
import com.umeng.analytics.MobclickAgent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The build weaves ActivityAspect into the compiled classes (test classes too, for this one). */
@RunWith(RobolectricTestRunner::class)
class ActivityAspectTest {
    /**
     * The empty click body means any report can only come from the annotation's advice.
     */
    class Button {
        @OnEventReport("test_button")
        fun click() {}
    }

    @Before
    fun setUp() = MobclickAgent.reports.clear()

    @After
    fun tearDown() = resetSingletons()

    @Test
    fun annotatedMethodReportsOnceAndNothingOffline() {
        Button().click()
        assertEquals(listOf(MobclickAgent.Report("onEvent", "test_button")), MobclickAgent.reports)
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device look offline, so the second click must add
        // nothing and the count stays at 1.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        Button().click()
        assertEquals(1, MobclickAgent.reports.size)
    }

    @Test
    fun activityLifecycleMethodsAreLoggedOnce() {
        Robolectric.buildActivity(LoginActivity::class.java).setup().destroy()
        val logged = ShadowLog.getLogsForTag("Aspect").map { it.msg }
        // Only lines naming LoginActivity are compared, and the expected list fixes both the
        // order, onCreate before onDestroy, and that each appears once.
        assertEquals(listOf("aspect:::void com.misaren.fbrowser.ui.auth.LoginActivity.onCreate(Bundle)",
            "aspect:::void com.misaren.fbrowser.ui.auth.LoginActivity.onDestroy()"), logged.filter { "LoginActivity" in it })
    }
}
