/*
 * Drives media features from a tab's web view. Requests seen by the WebViewClient are sniffed for
 * video and audio. Audio is handed to MusicService through start intents and played via
 * MusicPlayer on ShadowMediaPlayer. Short-video pages report through an event, and read mode lays
 * a second FckWebView with its own "Feadmode" bridge over the page. Media info is registered with
 * ShadowMediaPlayer before playback so that prepare and completion can be simulated. Most steps
 * post work, so checks poll with waitFor, and singletons are reset after each test.
 */
package com.misaren.fbrowser.web

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.misaren.fbrowser.R
import com.misaren.fbrowser.data.db.AppDatabase
import com.misaren.fbrowser.resetSingletons
import com.misaren.fbrowser.view.funwall.FunWaller
import com.misaren.fbrowser.web.WebTestKit.host
import com.misaren.fbrowser.web.WebTestKit.onBridge
import com.misaren.fbrowser.web.WebTestKit.request
import com.misaren.fbrowser.web.WebTestKit.waitFor
import com.misaren.eventbus.receiveEvent
import com.misaren.fbrowser.ui.shortvideo.ShortVideoPageItem
import com.misaren.fbrowser.web.js.FBrowserJavascriptInterface
import com.misaren.fbrowser.web.js.FvideoJavascriptInterface
import com.misaren.fbrowser.web.js.ReadModeJavascriptInterface
import com.misaren.fbrowser.web.readmode.ReadModeHandler
import com.misaren.fbrowser.web.sniffer.audio.MusicExpandDialog
import com.misaren.fbrowser.web.sniffer.audio.MusicFloatingView
import com.misaren.fbrowser.web.sniffer.audio.MusicItem
import com.misaren.fbrowser.web.sniffer.audio.MusicPlayer
import com.misaren.fbrowser.web.sniffer.audio.MusicService
import com.misaren.fbrowser.web.sniffer.audio.PlayState
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.server.StubServer

/** Media found in pages and read mode, driven as pages drive them. */
@RunWith(RobolectricTestRunner::class)
class PageMediaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tabs get() = TabsContainer.getInstance()

    @After
    fun tearDown() = resetSingletons()

    /**
     * Opens a default tab in a new host and attaches its view under the content frame's first
     * child. That child later receives the sniff tip and the read-mode box.
     */
    private fun page(): FckWebView {
        val activity = host()
        tabs.newTab(activity)
        return tabs.get()!!.webView!!.also { (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout).addView(it) }
    }

    @Test
    fun sniffedVideoShowsTheTipBarWhoseDownloadReachesTheConfirmation() {
        val page = page()
        val container = page.parent as ViewGroup
        // The .mp4 request is sniffed, but the tip bar appears only once progress reaches 100.
        shadowOf(page).webViewClient.shouldInterceptRequest(page, request("https://cdn.example/v/clip.mp4?sig=1"))
        shadowOf(page).webChromeClient.onProgressChanged(page, 100)
        waitFor { container.findViewById<View>(R.id.sniff_video) != null }
        // The tip's download button leads to the same confirmation dialog as page downloads,
        // naming the file from the URL.
        container.findViewById<View>(R.id.download).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.contains("clip.mp4"))
        // The next page starts without the tip.
        shadowOf(page).webChromeClient.onProgressChanged(page, 10)
        // Progress 10 removes the tip at once, without any wait.
        assertNull(container.findViewById<View>(R.id.sniff_video))
    }

    @Test
    fun sniffedAudioPlaysThroughTheServiceAndTheFloatingButtonOpensTheList() {
        val song = "https://music.example/song.mp3"
        // Without media info ShadowMediaPlayer cannot prepare the URL; here it gets a length of 60
        // 000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val page = page()
        shadowOf(page).webViewClient.shouldInterceptRequest(page, request(song))
        // Sniffing sets the current item and starts the service with ACTION_UPCOMING_PLAY_URL,
        // carrying that item.
        waitFor { MusicPlayer.musicItem != null }
        assertEquals(listOf(song), page.sniffAudioList)
        val upcoming = shadowOf(app).nextStartedService
        assertEquals(MusicService.ACTION_UPCOMING_PLAY_URL, upcoming.action)
        assertEquals(song, upcoming.getParcelableExtra<MusicItem>(MusicService.EXTRA_MUSIC_ITEM)!!.url)

        MusicPlayer.play(app)
        // The service is built from the first intent and then given the play intent with a later
        // start id, so both commands run in order.
        val service = Robolectric.buildService(MusicService::class.java, upcoming).create().startCommand(0, 1)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { MusicPlayer.state == PlayState.PLAYING }
        // Playing must put the service in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        val content = page.rootView.findViewById<ViewGroup>(android.R.id.content)
        // The floating button is added straight to the content frame; single() fails if there is
        // none or more than one.
        val button = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<MusicFloatingView>().single()
        button.performClick()
        val list = ShadowDialog.getLatestDialog() as MusicExpandDialog
        // The list fills asynchronously, and its row shows the file name taken from the URL.
        waitFor { list.findViewById<FrameLayout>(R.id.layout_content).findViewById<TextView>(R.id.tv_url) != null }
        assertEquals("song.mp3", list.findViewById<FrameLayout>(R.id.layout_content).findViewById<TextView>(R.id.tv_url).text)
    }

    @Test
    fun listedSongsPlayOnAndASniffedSongThenPlaysAlone() {
        val songs = listOf("a", "b", "c").map { "https://music.example/$it.mp3" }
        // a lasts a second, the others a minute.
        songs.forEachIndexed { i, song -> ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), ShadowMediaPlayer.MediaInfo(if (i == 0) 1_000 else 60_000, 0)) }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player created is collected, so playing() can require exactly one player and check
        // its data source.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        fun command(action: String, song: String? = null) = Intent(app, MusicService::class.java).setAction(action)
            .apply { if (song != null) putExtra(MusicService.EXTRA_MUSIC_ITEM, MusicItem(null, song)) }
        fun playing(song: String) = players.single().dataSource == DataSource.toDataSource(song) && MusicPlayer.state == PlayState.PLAYING
        val service = Robolectric.buildService(MusicService::class.java).create()
        // New items go to the front: a plays first, then b.
        for (intent in listOf(command(MusicService.ACTION_ADD_TO_LIST, songs[1]), command(MusicService.ACTION_ADD_TO_LIST, songs[0]),
                command(MusicService.ACTION_PLAY))) service.withIntent(intent).startCommand(0, 1)
        waitFor { playing(songs[0]) }
        // Advancing two seconds passes a's length, so a completes and b starts; the service must
        // not stop itself between songs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { playing(songs[1]) }
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        // A sniffed song replaces the list.
        service.withIntent(command(MusicService.ACTION_UPCOMING_PLAY_URL, songs[2])).startCommand(0, 2)
        service.withIntent(command(MusicService.ACTION_PLAY)).startCommand(0, 3)
        // playing() uses single(), so c must play on the same one player instead of a second one.
        waitFor { playing(songs[2]) }
    }

    @Test
    fun shortVideoPageTellsItHasAVideo() {
        val page = page()
        val heard = mutableListOf<ShortVideoPageItem>()
        host().receiveEvent<ShortVideoPageItem>("event_has_video") { heard += it }
        // The bridge is built with index 3, and the event must carry the same page and index.
        onBridge { FvideoJavascriptInterface(page, 3).notifyHasVideoTag() }
        waitFor { heard.isNotEmpty() }
        assertEquals(ShortVideoPageItem(page, 3), heard.single())
    }

    /**
     * The reader web view is the first child of the read-mode box.
     */
    private fun reader(root: ViewGroup) = root.findViewById<ViewGroup>(R.id.read_mode).getChildAt(0) as FckWebView

    /**
     * Marks the tab as readable through its bridge, then records a chapter: title, URL, HTML and
     * two further chapter URLs. It enters read mode and returns the container with the reader's
     * "Feadmode" bridge. The stub server is needed because the reader loads its page from the
     * address in the "fbrowser.server" property.
     */
    private fun readablePage(): Pair<ViewGroup, ReadModeJavascriptInterface> {
        StubServer.start()
        val origin = page()
        val root = origin.parent as ViewGroup
        val bridge = shadowOf(origin).getJavascriptInterface("fbrowser") as FBrowserJavascriptInterface
        onBridge {
            bridge.setReadModeStatus(true)
            bridge.recordReadModeData("Dune - Chapter 1", "https://novel.example/dune/1", "<p>Text</p>", "https://novel.example/dune/", "https://novel.example/dune/2")
        }
        assertTrue(origin.canReadMode)
        ReadModeHandler.INSTANCE.enter(root, origin)
        return root to shadowOf(reader(root)).getJavascriptInterface("Feadmode") as ReadModeJavascriptInterface
    }

    @Test
    fun readModeEntersOncePagesAndExits() {
        val (root, feadmode) = readablePage()
        // A second enter while reading must not add another box.
        ReadModeHandler.INSTANCE.enter(root, root.getChildAt(0) as FckWebView)
        assertEquals(1, (0 until root.childCount).count { root.getChildAt(it).id == R.id.read_mode })
        val reader = reader(root)
        assertEquals(System.getProperty("fbrowser.server") + "/readmode2/readmode.html", shadowOf(reader).lastLoadedUrl)
        // The recorded chapter comes back from the reader bridge as JSON.
        assertEquals("Dune - Chapter 1", JSONObject(feadmode.fetchCacheDataWithJson()!!).getString("title"))

        // On opening, the reader is told that the book is not collected.
        waitFor { shadowOf(reader).lastEvaluatedJavascript == "toggleCollect(false)" }
        // A tap near the top pages back; the next chapter loads into the page behind.
        val now = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart at (10, 10) make a tap in the top-left corner.
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        waitFor { shadowOf(reader).lastEvaluatedJavascript == "pageUp()" }
        // The preload goes to the origin view behind the reader, root's first child, not to the
        // reader.
        feadmode.startNewPreload("https://novel.example/dune/2")
        waitFor { shadowOf(root.getChildAt(0) as FckWebView).lastLoadedUrl == "https://novel.example/dune/2" }

        // Exiting removes the box and destroys the reader view.
        feadmode.exitReadMode()
        waitFor { !ReadModeHandler.INSTANCE.inReading }
        assertNull(root.findViewById(R.id.read_mode))
        assertTrue(shadowOf(reader).wasDestroyCalled())
        // Entering again shows one new reader.
        ReadModeHandler.INSTANCE.enter(root, root.getChildAt(0) as FckWebView)
        val box = root.findViewById<ViewGroup>(R.id.read_mode)
        // The new box holds exactly one web view.
        assertEquals(1, (0 until box.childCount).count { box.getChildAt(it) is FckWebView })
    }

    @Test
    fun collectingTwiceTogglesTheBookOnAndOffTheShelf() {
        val (root, feadmode) = readablePage()
        // Loading the feed first lets contains(8) reflect the bookshelf card that collecting adds.
        runBlocking { FunWaller.getInstance().load() }
        val books = AppDatabase.getInstance().bookDao()
        // The first collect stores one book named "Dune", not the full chapter title, and tells
        // the reader "toggleCollect(true)".
        feadmode.collect()
        waitFor { feadmode.getCollectStatus() && shadowOf(reader(root)).lastEvaluatedJavascript == "toggleCollect(true)" }
        assertEquals(listOf("Dune"), runBlocking { books.selectBooks(0, 10) }.map { it.book_name })
        assertTrue(FunWaller.getInstance().contains(8))
        // The second collect removes the book again, leaving no rows and isCollect false.
        feadmode.collect()
        waitFor { !feadmode.getCollectStatus() && shadowOf(reader(root)).lastEvaluatedJavascript == "toggleCollect(false)" }
        assertEquals(0, runBlocking { books.count() })
        assertFalse(ReadModeHandler.INSTANCE.isCollect)
    }
}
