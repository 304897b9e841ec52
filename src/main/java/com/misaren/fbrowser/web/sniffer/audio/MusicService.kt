/*
 * Plays a list of audio URLs through one MediaPlayer, driven by start intents handled in
 * onStartCommand and by the Playback methods. play(index) resets the player, sets the data source
 * and prepares it asynchronously; onPrepared then starts playback and the progress timer. items,
 * playingIndex and stopAfterPlayed are shared state: the intent handlers edit them, and
 * onCompletion reads them to either stop the service or move to the next item, wrapping around at
 * the end. Each state change writes a PlayState value into MusicPlayer.state. The Wi-Fi lock is
 * acquired when preparing or resuming and released on pause and stop.
 */
package com.misaren.fbrowser.web.sniffer.audio

import android.annotation.TargetApi
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import com.misaren.fbrowser.utils.LogHelper

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * Music player Service class.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MusicService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, Playback {

    /**
     * Action strings that onStartCommand dispatches on; EXTRA_MUSIC_ITEM carries the parcelable
     * MusicItem for the two list actions.
     */
    companion object {
        const val ACTION_PLAY = "com.misaren.fbrowser.action.PLAY"
        const val ACTION_RESUME = "com.misaren.fbrowser.action.RESUME"
        const val ACTION_PAUSE = "com.misaren.fbrowser.action.PAUSE"
        const val ACTION_STOP = "com.misaren.fbrowser.action.STOP"
        const val ACTION_ADD_TO_LIST = "com.misaren.fbrowser.action.ADD_TO_LIST"
        const val ACTION_UPCOMING_PLAY_URL = "com.misaren.fbrowser.action.UPCOMING_PLAY_URL"

        const val EXTRA_MUSIC_ITEM = "extra_music_item"

        /**
         * Used both as the log tag and as the name of the progress Timer thread.
         */
        private val TAG = MusicService::class.java.simpleName

        /**
         * Time is 1000 mSec.
         */
        private const val UPDATE_INTERVAL: Long = 1000
    }

    /** Designed timer for updating the progress. */
    private var timer: Timer? = null

    /**
     * Built on first access, so the listeners and audio settings are in place before any data
     * source is set. The partial wake lock keeps the CPU running while audio plays with the screen
     * off.
     */
    private val mediaPlayer by lazy {
        MediaPlayer().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val attrib = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                setAudioAttributes(attrib)
            } else {
                setAudioStreamType(AudioManager.STREAM_MUSIC)
            }

            setOnPreparedListener(this@MusicService)
            setOnErrorListener(this@MusicService)
            setOnCompletionListener(this@MusicService)
            setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
        }
    }

    /**
     * Full high-performance mode keeps the Wi-Fi radio active so a streamed URL keeps loading
     * while the device is idle.
     */
    private val wifiLock by lazy {
        (getSystemService(Context.WIFI_SERVICE) as WifiManager).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "music_lock")
            // Acquired on every play and resume but released once: not counted.
            .apply { setReferenceCounted(false) }
    }

    /**
     * Newest added items are at index 0.
     */
    private val items: MutableList<MusicItem> = ArrayList()
    /**
     * -1 means no item is selected, and onCompletion then does nothing.
     */
    private var playingIndex = -1
    /**
     * True by default, so one finished item stops the service unless ACTION_ADD_TO_LIST has
     * switched to list mode.
     */
    private var stopAfterPlayed: Boolean = true

    /**
     * On Android 8 and above the service is put in the foreground at once with the music
     * notification.
     */
    override fun onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationResident.getInstance().startMusicForeground(this)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Wraps this service and is returned for every bind.
     */
    private val binder = LocalMusicBinder(this@MusicService)

    /**
     * A restart under START_STICKY delivers a null intent; it matches no action and changes
     * nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> {
                play()
            }
            ACTION_RESUME -> {
                resume()
            }
            ACTION_STOP -> {
                stop()
            }
            ACTION_PAUSE -> {
                pause()
            }
            ACTION_UPCOMING_PLAY_URL -> {
                // Replaces the whole list with this one item, selects it and switches to
                // stop-after-play mode. It does not start playback.
                intent.getParcelableExtra<MusicItem>(EXTRA_MUSIC_ITEM)?.let {
                    stopAfterPlayed = true
                    items.clear()
                    items.add(it)
                    // Index 0 is the only item, so a later ACTION_PLAY plays it.
                    playingIndex = 0
                }
            }
            ACTION_ADD_TO_LIST -> {
                intent.getParcelableExtra<MusicItem>(EXTRA_MUSIC_ITEM)?.let {
                    // An item already in the list (by equals) is ignored. New items go to the
                    // front, and the list plays on from one item to the next.
                    stopAfterPlayed = false
                    if (!items.contains(it)) {
                        items.add(0, it)
                    }
                }
            }
        }

        return Service.START_STICKY
    }

    /**
     * Reached after prepareAsync finishes. The old timer is stopped before a new one starts, so
     * only one tracking timer exists at a time.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        mediaPlayer.start()
        stopTrackingPosition()
        startTrackingPosition()
        MusicPlayer.state = PlayState.PLAYING
    }

    /**
     * Returning false makes MediaPlayer call onCompletion next, so an error ends either in
     * stopSelf or in moving on to the next item.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        LogHelper.e("media", "what: $what   extra:$extra")
        MusicPlayer.state = PlayState.ERROR
        return false
    }

    /**
     * stop() resets the player and frees the Wi-Fi lock before the player is released; the final
     * state is NONE, replacing the STOPPED that stop() wrote.
     */
    override fun onDestroy() {
        stop()
        mediaPlayer.release()
        stopForeground(true)
        MusicPlayer.hideWidget()
        MusicPlayer.state = PlayState.NONE
        super.onDestroy()
    }

    /**
     * @see MusicService.ACTION_PLAY
     */
    override fun play() {
        // With nothing selected, the first item is chosen. On an empty list the index stays -1,
        // and play(-1) only resets the player to IDLE.
        if (playingIndex < 0 && items.size > 0) {
            playingIndex = 0
        }
        play(playingIndex)
    }

    /**
     * @see MusicService.ACTION_PLAY
     */
    override fun play(index: Int) {
        // reset() returns the player to its idle state from any state, which setDataSource
        // requires. The index must lie within items, because only IOException is caught here.
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
        mediaPlayer.reset()
        MusicPlayer.state = PlayState.IDLE
        if (index < 0) return

        try {
            mediaPlayer.setDataSource(items[index].url)
            mediaPlayer.prepareAsync()
            MusicPlayer.state = PlayState.PREPARING
            // Reached only if setDataSource did not throw, so a failed source never takes the
            // lock.
            wifiLock.acquire()
        } catch (e: IOException) {
            e.printStackTrace()
            MusicPlayer.state = PlayState.ERROR
        }
    }

    /**
     * @see MusicService.ACTION_RESUME
     */
    override fun resume() {
        // Starts a timer without stopping one first, so it expects to follow pause(), which
        // cleared the previous timer.
        MusicPlayer.state = PlayState.PLAYING
        startTrackingPosition()
        mediaPlayer.start()
        wifiLock.acquire()
    }

    /**
     * @see MusicService.ACTION_PAUSE
     */
    override fun pause() {
        MusicPlayer.state = PlayState.PAUSED
        stopTrackingPosition()
        mediaPlayer.pause()
        releaseWifiLock()
    }

    /**
     * Wraps backwards: with 3 items, index 0 becomes -1 and then 2. From -1 it also lands on the
     * last item.
     */
    override fun playPrevious() {
        if (items.size == 0) return
        playingIndex--
        if (playingIndex < 0) playingIndex = items.size - 1
        play(playingIndex)
    }

    /**
     * Wraps forwards: with 3 items, index 2 becomes 3 and then 0; from -1 it becomes 0.
     */
    override fun playNext() {
        if (items.size == 0) return
        playingIndex++
        if (playingIndex >= items.size) playingIndex = 0
        play(playingIndex)
    }

    /**
     * @see MusicService.ACTION_STOP
     */
    override fun stop() {
        // Ends with stopSelf, so stopping also destroys the service, and onDestroy then runs
        // stop() once more.
        stopTrackingPosition()
        MusicPlayer.hideWidget()
        // Check is it currently playing.
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
        mediaPlayer.reset()
        releaseWifiLock()
        MusicPlayer.state = PlayState.STOPPED
        stopSelf()
    }

    /**
     * Seeking on a player that is not prepared throws; the error is logged and the state set to
     * ERROR instead of being thrown on.
     */
    override fun seekTo(msec: Int) {
        try {
            mediaPlayer.seekTo(msec)
        } catch (e: Exception) {
            LogHelper.e(TAG, e)
            MusicPlayer.state = PlayState.ERROR
        }
    }

    /**
     * 释放 WiFi 锁
     */
    private fun releaseWifiLock() {
        // Releases only a held lock, and failures are logged rather than thrown, so pause and stop
        // can call it in any state.
        try {
            if (wifiLock.isHeld) wifiLock.release()
        } catch (e: Exception) {
            LogHelper.e(TAG, e)
        }

    }

    /**
     * 开始追踪播放位置
     */
    private fun startTrackingPosition() {
        // The first tick comes one UPDATE_INTERVAL after the start, then one every interval; the
        // Timer is kept in the field so stopTrackingPosition can cancel it.
        val timer = Timer(TAG)
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
            }
        }, UPDATE_INTERVAL, UPDATE_INTERVAL)
        this.timer = timer
    }

    /**
     * 暂停追踪播放位置
     */
    private fun stopTrackingPosition() {
        // After the timer is cancelled and purged the field is cleared, so calling this again, or
        // with no timer, does nothing.
        timer?.let {
            it.cancel()
            it.purge()
            timer = null
        }
    }

    /**
     * In list mode with 3 items, finishing index 2 moves to 3, wraps to 0 and plays the newest
     * item.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        if (stopAfterPlayed) {
            stopSelf()
            return
        }
        if (playingIndex == -1) return
        playingIndex++
        if (playingIndex >= items.size) {
            playingIndex = 0
            // The list is empty, so there is nothing to play after wrapping.
            if (items.size == 0) return
        }
        play(playingIndex)
    }
}
