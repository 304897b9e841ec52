/*
 * Checks the default uncaught-exception handler that the application installs once an activity is
 * up. An UnknownHostException ends without any toast. An ApiCodeException shows its code and
 * message in the form "Error: code, message". Each call is followed by idling the main looper,
 * because the toast is posted there.
 */
package com.misaren.fbrowser.utils

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.misaren.fbrowser.data.remote.ApiCodeException
import com.misaren.fbrowser.resetSingletons
import java.net.UnknownHostException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The crash filter the Application installs: network failures end quietly, a server's error code is shown. */
@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    @After
    fun tearDown() = resetSingletons()

    @Test
    fun networkFailuresAreDroppedAndServerCodesShown() {
        Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // The cast throws if activity setup did not install a CrashHandler as the default handler.
        val handler = Thread.getDefaultUncaughtExceptionHandler() as CrashHandler
        handler.uncaughtException(Thread.currentThread(), UnknownHostException("api.example"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getLatestToast())
        handler.uncaughtException(Thread.currentThread(), ApiCodeException(401, "sign in again"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Error: 401, sign in again", ShadowToast.getTextOfLatestToast())
    }
}
