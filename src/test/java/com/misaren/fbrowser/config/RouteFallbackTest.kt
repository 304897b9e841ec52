/*
 * Sends URLs through Floo as the app routes them and checks where each lands: a scheme that an
 * installed activity claims starts that activity, an unclaimed scheme comes back as an "open_url"
 * event, and a cut-off intent link shows the error toast. For web URLs, a "web" query parameter
 * becomes a "new_tab" event carrying the decoded target, while other URLs become "open_url".
 * Events reach only receivers whose activity is started: a created-but-stopped one hears the event
 * once it starts, and a destroyed one never does. navigate idles the main looper after each start,
 * so posted deliveries have run before the asserts.
 */
package com.misaren.fbrowser.config

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.activity.ComponentActivity
import com.misaren.eventbus.receiveEvent
import com.misaren.fbrowser.R
import me.drakeet.floo.Floo
import com.misaren.fbrowser.resetSingletons
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** URLs no activity of the app claims, routed as the app routes them, heard as its receivers hear them. */
@RunWith(RobolectricTestRunner::class)
class RouteFallbackTest {
    @After
    fun tearDown() = resetSingletons()

    private val app = RuntimeEnvironment.getApplication()

    private fun navigate(url: String) {
        Floo.navigation(app, url).start()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun installedAppSchemeOpensThatApp() {
        val reader = ComponentName("com.example.reader", "com.example.reader.OpenActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(reader)
            addIntentFilterForActivity(reader, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("reader")
            })
        }
        val opened = mutableListOf<String>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .receiveEvent<String>("open_url") { opened += it }

        navigate("reader://book?id=7")
        val started = shadowOf(app).nextStartedActivity
        assertEquals("reader://book?id=7", started.dataString)
        // The query's id=7 is expected again as a string extra named "id", next to the unchanged
        // data URI.
        assertEquals("7", started.getStringExtra("id"))
        // Once an installed app takes the link, no open_url event is sent.
        assertTrue(opened.isEmpty())

        navigate("unknownapp://book")
        // No activity claims "unknownapp", so the URL arrives unchanged as the open_url event.
        assertEquals(listOf("unknownapp://book"), opened)

        // A cut-off intent link (no ";end") says it could not be opened.
        navigate("intent://book#Intent;scheme=reader")
        assertEquals(app.getString(R.string.error_open_uri_failed), ShadowToast.getTextOfLatestToast())
        // Neither an activity start nor a new event follows the failed link.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertEquals(listOf("unknownapp://book"), opened)
    }

    @Test
    fun webParameterOpensNewTabAndOtherUrlsOpenInPlaceForLiveReceiversOnly() {
        val started = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // create() alone leaves this activity created but never started, so its receiver must
        // wait.
        val stopped = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val destroyed = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val newTabs = mutableListOf<String>()
        val opened = mutableListOf<String>()
        val heardWhenStarted = mutableListOf<String>()
        val heardAfterDestroy = mutableListOf<String>()
        started.get().receiveEvent<String>("new_tab") { newTabs += it }
        started.get().receiveEvent<String>("open_url") { opened += it }
        stopped.get().receiveEvent<String>("open_url") { heardWhenStarted += it }
        // Even with active = false, a receiver whose activity is destroyed before the events are
        // sent must hear neither of them.
        destroyed.get().receiveEvent<String>("new_tab", "open_url", active = false) { heardAfterDestroy += it }
        destroyed.pause().stop().destroy()

        navigate("https://jump.example/go?web=https%3A%2F%2Fnews.example%2Fa")
        navigate("https://news.example/b")
        assertEquals(listOf("https://news.example/a"), newTabs)
        assertEquals(listOf("https://news.example/b"), opened)
        assertTrue(heardWhenStarted.isEmpty())
        assertTrue(heardAfterDestroy.isEmpty())

        // Starting the activity and idling hands over the held event: exactly one, the /b URL.
        stopped.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("https://news.example/b"), heardWhenStarted)
    }
}
