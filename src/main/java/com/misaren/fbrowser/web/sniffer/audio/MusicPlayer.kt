/*
 * Acts as a single app-wide front end for a sniffed-audio player. It sends each request as an
 * intent to MusicService and shows a floating music view in whichever activity is current.
 * Activity lifecycle callbacks move that view between the content frames of activities, and the
 * state setter keeps the view's play or stop display in step with the state. Most calls depend on
 * musicItem: attach and detach do nothing until sniffAudio sets it, and hideWidget or a STOPPED
 * state clears it. The view's dragged position is stored in the "pref_music" preferences and is
 * restored when the view is first built.
 */
package com.misaren.fbrowser.web.sniffer.audio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.github.florent37.application.provider.ActivityProvider
import com.misaren.eventbus.sendEvent
import com.misaren.fbrowser.R
import com.misaren.fbrowser.extension.dp
import com.misaren.fbrowser.extra.SharedPreferenceInstructionStorage
import com.misaren.fbrowser.ui.MainActivity
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.TimeHelper
import com.misaren.fbrowser.utils.Utils
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 嗅探音频播放器
 */
object MusicPlayer {
    /**
     * 当前播放器状态
     */
    var state: Int = PlayState.NONE
        set(value) {
            // The field is stored first, so code that runs from the view sees the new value.
            // PREPARING, PLAYING and any state not listed below fall to the else branch and call
            // play on the view.
            field = value
            when (value) {
                PlayState.ERROR, PlayState.NONE, PlayState.IDLE, PlayState.PAUSED, PlayState.STOPPED -> {
                    this.floatViewMusic?.stop()
                    if (value == PlayState.STOPPED)
                        // Clearing the item here means later lifecycle attach calls add no view
                        // until a new item is sniffed.
                        musicItem = null
                }
                else -> this.floatViewMusic?.play()
            }
        }

    /**
     * When this is null, attach and detach return at once.
     */
    var musicItem: MusicItem? = null
        private set
    /**
     * This is set only in play, so it keeps the last URL asked to play even after musicItem is
     * cleared.
     */
    var currentPlayingUrl: String? = null
        private set

    private val preferences: SharedPreferences by lazy {
        ContextHolder.context.getSharedPreferences("pref_music", Context.MODE_PRIVATE)
    }

    /**
     * Holds the content frame the view was last added to. attach uses it to remove the view from
     * its old parent before adding it to a new one.
     */
    private var container: WeakReference<ViewGroup>? = null
    private var floatViewMusic: MusicFloatingView? = null

    /**
     * Activity生命周期回掉
     *
     * @param activity  activity
     */
    fun onActivityStarted(activity: Activity) {
        attach(activity)
    }

    /**
     * Activity生命周期回掉
     *
     * @param activity activity
     */
    fun onActivityStopped(activity: Activity) {
        detach(activity)
    }

    /**
     * Activity生命周期回掉
     *
     * @param activity activity
     */
    fun onActivityDestroyed(activity: Activity) {
        // Only the destruction of MainActivity stops playback and drops the view. The next attach
        // then builds a new view with a live activity as its context.
        if (activity::class.java == MainActivity::class.java) {
            stop(activity)
            floatViewMusic = null
        }
    }

    /**
     * 向播放器推送一个音频，仅接受音频类文件，音频类型嗅探推荐使用此方法
     *
     * @param context 上下文
     * @param title 资源标题
     * @param url 资源地址
     */
    fun sniffAudio(context: Context, title: String?, url: String, showWidget:Boolean = true) {
        // The item is set before showWidget, because attach returns early while musicItem is null.
        musicItem = MusicItem(title, url)
        startService(context, MusicService.ACTION_UPCOMING_PLAY_URL, musicItem)
        if (showWidget) {
            showWidget()
        }
    }

    /**
     * 播放器开始播放
     *
     * @param context 上下文
     */
    fun play(context: Context) {

        currentPlayingUrl = musicItem?.url

        startService(context, MusicService.ACTION_PLAY, null)

        sendEvent("pause_web_audio")
    }

    /**
     * 停止播放
     *
     * @param context 上下文
     */
    fun stop(context: Context) {
        hideWidget()
        startService(context, MusicService.ACTION_STOP, null)
    }

    /**
     * 滚动播放进度
     *
     * @param msec 位置 毫秒
     */
    fun seekTo(msec: Int) {
    }

    /**
     * 显示组件
     */
    fun showWidget () {
        ActivityProvider.getCurrentActivity()?.let { activity ->
            attach(activity)
        }
    }

    /**
     * 切换播放或暂停
     */
    fun switchPlayPause(context: Context) {
        when (state) {
            // PREPARING starts playback again here, even though the state setter treats PREPARING
            // as active. A state value outside these branches does nothing.
            PlayState.ERROR, PlayState.NONE, PlayState.IDLE, PlayState.PREPARING, PlayState.STOPPED -> {
                play(context)
            }
            PlayState.PLAYING -> {
                startService(context, MusicService.ACTION_PAUSE, null)
            }
            PlayState.PAUSED -> {
                startService(context, MusicService.ACTION_RESUME, null)
            }
        }
    }

    /**
     * 隐藏组件
     */
    fun hideWidget() {
        ActivityProvider.getCurrentActivity()?.let {activity ->
            detach(activity)
            // This runs only when there is a current activity. Otherwise the view and musicItem
            // are left untouched.
            floatViewMusic?.stop()
            musicItem = null
        }
    }

    private fun attach(activity: Activity) {
        if (musicItem == null) return

        // The view is created once, with the first activity passed in, and is then reused across
        // activities until onActivityDestroyed drops it.
        if (floatViewMusic == null) {
            synchronized(MusicFloatingView::class.java) {
                if (null == floatViewMusic) {
                    floatViewMusic = MusicFloatingView(activity)

                    val params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.gravity = Gravity.TOP or Gravity.START
                    // A value of -1 means no position was saved. If either coordinate is missing,
                    // the view gets a top margin of half the screen height, for example 960 px on
                    // a 1920 px screen.
                    val positionX = preferences.getFloat("m_position_x", -1F)
                    val positionY = preferences.getFloat("m_position_y", -1F)
                    if (positionX != -1F && positionY != -1F){
                        floatViewMusic?.x = positionX
                        floatViewMusic?.y = positionY
                    }else {
                        params.setMargins(0, Utils.getScreenHeight(floatViewMusic!!.context) / 2,0, 0)
                    }
                    floatViewMusic?.layoutParams = params
                    floatViewMusic?.setOnMoveListener { x, y ->
                        saveLocation(x, y)
                    }
                }
            }
        }

        val contentView = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)
        if (contentView != null && floatViewMusic != null) {

            // The tip check below compares this day string with the stored tip date.
            val nowString = TimeHelper.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))

            // Removing the view from its old parent first is needed because a view that still has
            // a parent cannot be added to another one.
            activity.runOnUiThread {
                // 从上一个容器中移除悬浮窗
                container?.get()?.let { group ->
                    if (group == floatViewMusic?.parent) group.removeView(floatViewMusic)
                }

                container = WeakReference(contentView)
                contentView.addView(floatViewMusic)

                // 重新附加界面后恢复播放图标
                if (state == PlayState.PLAYING || state == PlayState.PREPARING) {
                    // Restores the playing display 200 ms after the view is re-added, but only
                    // when the state says playback is active or preparing.
                    floatViewMusic?.postDelayed({
                        floatViewMusic?.play()
                    }, 200)
                }

                val storage = SharedPreferenceInstructionStorage.getInstance()
                // The tip is shown at most three times in total, and at most once per calendar
                // day.
                if (storage.sniffAudioTipsCount < 3 && storage.sniffAudioTipsTime != nowString) {
                    val frameLayout = FrameLayout(activity)
                    frameLayout.setBackgroundResource(R.color.mask_light)
                    val view = View.inflate(activity, R.layout.view_tips_sniff_audio, null)
                    val tipsOffset = 100F.dp
                    val y = floatViewMusic!!.y
                    // The tip is placed on the side of the view that has room. For example, if
                    // tipsOffset comes to 300 px, a view at y 400 is under 450, so the tip goes to
                    // 700. A view at y 600 puts the tip at 300.
                    if (y < tipsOffset * 1.5) {
                        view.y = y + tipsOffset
                    } else {
                        view.y = y - tipsOffset
                    }
                    frameLayout.addView(view)
                    contentView.addView(frameLayout)
                    // Tapping the dimmed mask removes the tip and the mask together.
                    frameLayout.setOnClickListener {
                        contentView.removeView(frameLayout)
                    }

                    storage.sniffAudioTipsCount = storage.sniffAudioTipsCount + 1
                    storage.sniffAudioTipsTime = nowString
                }
            }
        }
    }

    private fun detach(activity: Activity) {
        if (musicItem == null) return
        val contentView = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)
        // The view is removed only when it is attached. The removal itself is posted to the UI
        // thread.
        if (contentView != null && floatViewMusic != null && ViewCompat.isAttachedToWindow(floatViewMusic!!)) {
            activity.runOnUiThread {
                contentView.removeView(floatViewMusic)
            }
        }
        // This compares the frame right away, outside the posted block. It forgets the weak
        // reference only when it points at this activity's content frame.
        if (container?.get() == contentView) {
            container = null
        }
    }


    private fun startService(context: Context, action: String, musicItem: MusicItem?) {
        val intent = Intent(context, MusicService::class.java)
        intent.action = action
        if (null != musicItem)
            intent.putExtra(MusicService.EXTRA_MUSIC_ITEM, musicItem)
        // From Android O onward, a service started this way must call startForeground soon after
        // it starts, or the platform stops it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent)
        } else {
            context.startForegroundService(intent)
        }
    }

    /**
     * This is called by the floating view's move listener. apply writes both coordinates to disk
     * asynchronously.
     */
    internal fun saveLocation(x: Float, y: Float) {
        val editor = preferences.edit()
        editor.putFloat("m_position_x", x)
        editor.putFloat("m_position_y", y)
        editor.apply()
    }
}
