/*
 * Tests MainViewModel against the StubServer started before each test. On a first start,
 * fetchDefaultConfig fills homeQuick and stores the server's home links and engines. A second view
 * model made in the same test sees a later start, where forced engine and link instructions are
 * applied and their max-id cursors saved in SharedPreferenceInstructionStorage. Results arrive
 * from other threads, so each test waits with idleUntil until the LiveData it checks is set. Two
 * further tests cover concurrent SearchEngineManager.getEngines calls and the fun wall's move from
 * server to stored copy.
 */
package com.misaren.fbrowser.ui

import android.content.Context
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.data.model.HomeQuick
import com.misaren.fbrowser.data.model.SearchEngine
import com.misaren.fbrowser.extra.SearchEngineManager
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.view.funwall.FunWaller
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer

/** The home screen's data: engines and home links from the config server, the fun wall. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    /**
     * The Robolectric application, used only to reach the fun_wall shared preferences in the last
     * test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every fetch below goes to this server, so it must be running before any MainViewModel is
        // created.
        StubServer.start()
    }

    @After
    fun tearDown() = resetSingletons()

    @Test
    fun firstStartTakesEnginesAndHomeLinksFromTheServer() {
        // A first start: nothing is stored yet, so the server's default config is taken whole,
        // which is four home links in the database and three engines.
        val viewModel = MainViewModel()
        viewModel.fetchDefaultConfig()
        idleUntil { viewModel.homeQuick.value != null }
        assertEquals("Wikipedia", viewModel.homeQuick.value!!.first().name)
        assertEquals(4, runBlocking { AppDatabase.getInstance().homeQuickDao().loadQuick() }.size)
        assertEquals(3, runBlocking { SearchEngineManager.getEngines() }.size)
    }

    @Test
    fun laterStartsApplyTheServersForcedEngineAndLinks() {
        // Runs a complete first start inside this test, so the view model built next finds stored
        // config and takes the later-start path without relying on test order.
        MainViewModel().apply { fetchDefaultConfig() }.also { vm -> idleUntil { vm.homeQuick.value != null } }
        val viewModel = MainViewModel()
        viewModel.fetchDefaultConfig()
        // The forced links come 2 s after the stored ones: one in front, one at the end.
        idleUntil { viewModel.homeQuick.value?.size == 6 }
        // Two forced links join the four stored ones, 4 + 2 = 6: the first forced link goes before
        // the stored first link and the second goes last.
        assertEquals(listOf("小说", "Wikipedia"), viewModel.homeQuick.value!!.take(2).map { it.name })
        assertEquals("Maps", viewModel.homeQuick.value!!.last().name)
        assertEquals("Bing", SearchEngineManager.currentEngine().name)
        SharedPreferenceInstructionStorage.getInstance().run {
            // The cursors hold the highest forced instruction ids applied, 1 for engines and 2 for
            // links; the next test shows that a cursor of 1 leaves only the link with id 2 to
            // apply.
            assertEquals(1, forceReplaceSearchEngineMaxId)
            assertEquals(2, forceAddHomeQuickMaxId)
        }
    }

    @Test
    fun enginesAskedForTwiceAtOnceAreLoadedOnce() = runBlocking {
        // One engine row is stored, and both concurrent callers must see exactly that row, not a
        // list loaded twice.
        AppDatabase.getInstance().searchEngineDao().insert(listOf(SearchEngine(0, "Bing", "bing", "https://cn.bing.com/search?q=")))
        // Both calls are started before either result is awaited, so they overlap.
        val first = async { SearchEngineManager.getEngines() }
        val second = async { SearchEngineManager.getEngines() }
        assertEquals(listOf("Bing"), first.await().map { it.name })
        assertEquals(1, second.await().size)
    }

    @Test
    fun aForcedLinkMatchingAStoredOneByNameUpdatesIt() {
        MainViewModel().apply { fetchDefaultConfig() }.also { vm -> idleUntil { vm.homeQuick.value != null } }
        // The stored row shares its name with the server's second forced link but has an old URL.
        runBlocking { AppDatabase.getInstance().homeQuickDao().insertQuick(listOf(HomeQuick(0, "Maps", "https://old-maps.example.org", "", "2021-01-01 00:00:00"))) }
        // Only the server's second forced link, "Maps", is newer than the cursor.
        SharedPreferenceInstructionStorage.getInstance().forceAddHomeQuickMaxId = 1
        val viewModel = MainViewModel()
        viewModel.fetchDefaultConfig()
        // Waiting for the new URL shows that the forced link reached the stored row.
        idleUntil { viewModel.homeQuick.value?.any { it.url == "https://maps.example.org" } == true }
        // Exactly one stored row carries the name, and it has the server's URL, so the old row was
        // updated rather than joined by a second row.
        assertEquals(listOf("https://maps.example.org"), runBlocking { AppDatabase.getInstance().homeQuickDao().loadQuick() }.filter { it.name == "Maps" }.map { it.url })
        // The cursor moves from 1 to 2 once the link is applied.
        assertEquals(2, SharedPreferenceInstructionStorage.getInstance().forceAddHomeQuickMaxId)
    }

    @Test
    fun funWallComesFromTheServerOnceThenFromItsStore() {
        val viewModel = MainViewModel()
        viewModel.fetchFunWall()
        idleUntil { viewModel.funWall.value != null }
        // The items are not sorted by view_type.
        assertEquals(listOf(1, 3, 2, 5, 6, 7), viewModel.funWall.value!!.map { it.view_type })
        // A new start reads the stored copy and does not ask the server.
        val prefs = app.getSharedPreferences("fun_wall", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the stored copy is in place before the next fetch
        // reads it.
        prefs.edit().putString("fun_wall_data", """[{"view_type":7,"title":"Stored"}]""").commit()
        // Clears FunWaller's cached instance so the next fetch does not reuse the one from the
        // first fetch.
        resetFunWaller()
        val next = MainViewModel()
        next.fetchFunWall()
        idleUntil { next.funWall.value != null }
        assertEquals(listOf("Stored"), next.funWall.value!!.map { it.title })
    }

    /**
     * Writes null to the static INSTANCE field by reflection; isAccessible lets the write go
     * through even on a non-public field, and the null receiver only works because the field is
     * static.
     */
    private fun resetFunWaller() =
        FunWaller::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}
