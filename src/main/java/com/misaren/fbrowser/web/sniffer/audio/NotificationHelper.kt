/*
 * Wraps a context to build notifications and to post or cancel them through the system
 * NotificationManager. On Android 8 and above, each construction registers a default channel and a
 * low-importance music channel, which the builders below then target. getMusicNotification makes
 * the music-channel notification whose tap opens MainActivity. checkChannelSwitch reports whether
 * a channel is still enabled and sends the user to its settings screen when it is not.
 */
package com.misaren.fbrowser.web.sniffer.audio

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.misaren.fbrowser.R
import com.misaren.fbrowser.ui.MainActivity

/**
 * The notification helper class.
 */
@TargetApi(Build.VERSION_CODES.O)
class NotificationHelper(ctx: Context) : ContextWrapper(ctx) {

    /**
     * Each ID also serves as the channel's visible name.
     */
    companion object {
        const val PRIMARY_CHANNEL = "default"
        const val MUSIC_CHANNEL = "music"
    }

    private val manager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Creating a channel that already exists does not reset the importance the user has chosen for
     * it, so running this on every construction keeps the user's choices.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val defaultChannel = NotificationChannel(PRIMARY_CHANNEL, PRIMARY_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT)
            defaultChannel.apply {
                lightColor = Color.GREEN
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            manager.createNotificationChannel(defaultChannel)

            // Low importance posts without sound. Public lock-screen visibility shows the full
            // content while the device is locked.
            val musicChannel = NotificationChannel(MUSIC_CHANNEL, MUSIC_CHANNEL, NotificationManager.IMPORTANCE_LOW)
            musicChannel.apply {
                lightColor = Color.BLUE
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            manager.createNotificationChannel(musicChannel)
        }
    }

    fun getSmallIcon(): Int {
        return R.mipmap.ic_launcher
    }

    fun getEmptyNotification(): Notification {
        return NotificationCompat.Builder(applicationContext, PRIMARY_CHANNEL)
                .build()
    }

    fun getMusicNotification(): Notification {
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 1001 together with FLAG_UPDATE_CURRENT reuses one pending intent across
        // calls, and CLEAR_TOP brings an existing MainActivity forward instead of stacking a new
        // one.
        val pendingIntent = PendingIntent.getActivities(applicationContext, 1001, arrayOf<Intent>(intent),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Auto-cancel removes the notification when it is tapped.
        return NotificationCompat.Builder(applicationContext, MUSIC_CHANNEL)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentText(getString(R.string.sniffed_audio_resources))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_music)
                .build()
    }

    /**
     * Returns true unless, on Android 8 and above, the channel's importance is NONE. The ID must
     * be a channel already registered, since the result of getNotificationChannel is used without
     * a null check.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun checkChannelSwitch(channelId: String): Boolean {
        var isOn = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = manager.getNotificationChannel(channelId)
            if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
                isOn = false
                val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    putExtra(Settings.EXTRA_CHANNEL_ID, channel.id)
                }
                startActivity(intent)
            }
        }
        return isOn
    }

    /**
     * The builder is built at call time, so changes made to it before this call appear in the
     * posted notification.
     */
    fun notify(id: Int, notification: NotificationCompat.Builder) {
        manager.notify(id, notification.build())
    }

    fun cancel(id: Int) {
        manager.cancel(id)
    }
}
