/*
 * Tests the navigation directory screen against the stub server. The first test opens it by its
 * in-app route while the network is reported down and waits for the load-failed text. It restores
 * the network, taps that text to retry, and checks the category tabs and the first category's
 * URLs. It then taps a row and checks the URL reaches the host and the server counts the click.
 * The second test checks that recreating the screen loads the categories again without adding tabs
 * twice. resetSingletons runs after each test.
 */
package com.misaren.fbrowser.ui.bookmark

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.model.UrlItem
import com.misaren.fbrowser.data.remote.Retrofiter
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.ui.navigation.NavigationUrlActivity
import com.misaren.fbrowser.ui.navigation.NavigationUrlFragment
import com.misaren.fbrowser.ui.navigation.NavigationViewModel
import kotlinx.coroutines.runBlocking
import me.drakeet.floo.Floo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** The navigation directory, reached by its in-app route (the home page's navigation link). */
@RunWith(RobolectricTestRunner::class)
class NavigationScreensTest {
    @After
    fun tearDown() = resetSingletons()

    /**
     * Calls the same click endpoint the app uses and reads "data" from the JSON reply as an int,
     * so every call here is itself counted as a click.
     */
    private fun clicksOf(id: Int) = runBlocking {
        JsonParser.parseString(Retrofiter.api.clickNavigation(id).string()).asJsonObject["data"].asInt
    }

    /**
     * A depth-first search for a visible TextView whose text matches exactly; a hidden view hides
     * its whole subtree, so text inside a gone layout is not found.
     */
    private fun shown(view: View, text: String): TextView? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shown(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun categoriesAndUrlsLoadRetryAfterFailureReloadsAndTapOpensAndCounts() {
        StubServer.start()
        // The current network info is kept so it can be restored after the offline start.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = connectivity.activeNetworkInfo
        // With no active network, the first load fails and the screen offers its retry text.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val host = Host()
        // launch checks that the Floo route resolves to NavigationUrlActivity before building it
        // with the started intent.
        val screen = host.launch(NavigationUrlActivity::class.java) { Floo.navigation(it, "fbrowser://navigation").start() }
        val failed = screen.getString(R.string.libs_load_failed)
        waitUntil("retry offered") { shown(screen.window.decorView, failed) != null }

        // The network must be back before the retry tap, or the retry fails again.
        shadowOf(connectivity).setActiveNetworkInfo(online)
        shown(screen.window.decorView, failed)!!.performClick()
        val tabs = screen.findViewById<TabLayout>(R.id.tab_layout)
        waitUntil("categories") { tabs.tabCount == 3 }
        assertEquals(listOf("News", "Tools", "Reading"), (0 until 3).map { tabs.getTabAt(it)!!.text })

        // The first NavigationUrlFragment found is taken as the page of the first category.
        val page = screen.supportFragmentManager.fragments.filterIsInstance<NavigationUrlFragment>().first()
        val list = page.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("urls", { list.rows }) { list.rows.map { (it as UrlItem).title } == listOf("BBC News", "新浪新闻", "Reuters") }
        // The shown URL text can differ from the address opened. Row 0 shows a short form, yet
        // tapping it opens the full address checked below, while row 2 shows a full address.
        assertEquals(listOf("bbc.com", "https://www.reuters.com"), listOf(list.row(0).text(R.id.tv_url), list.row(2).text(R.id.tv_url)))

        list.row(0).performClick()
        // Host records URLs posted as "open_url" events, so this proves the tap reached the
        // browser screen.
        waitUntil("opened") { host.opened == listOf("https://www.bbc.com/news") }
        // Each probe is counted too: the app's click is the one count beyond them.
        var probes = 0
        // Each probe adds one count, and ++probes tracks how many probes have run. If the app's
        // click came first, the first probe returns 2, and 2 − 1 = 1 ends the wait. Before the
        // app's click lands, the difference stays at 0.
        waitUntil("click counted") { clicksOf(1) - ++probes == 1 }
    }

    @Test
    fun aRecreatedScreenShowsEachCategoryOnce() {
        StubServer.start()
        // Built directly rather than through the route, since only the load count matters here.
        val screen = Robolectric.buildActivity(NavigationUrlActivity::class.java).setup()
        // The activity-scoped NavigationViewModel survives recreate(), so this observer stays
        // attached across the recreation.
        val model = ViewModelProvider(screen.get())[NavigationViewModel::class.java]
        var loads = 0
        model.notifyTabRefresh.observeForever { loads++ }
        waitUntil("categories") { loads == 1 }
        screen.recreate()
        // Recreating the screen asks for the categories once more, yet the tab count stays at
        // three, so they are not added twice.
        waitUntil("asked again") { loads == 2 }
        assertEquals(3, screen.get().findViewById<TabLayout>(R.id.tab_layout).tabCount)
    }
}
