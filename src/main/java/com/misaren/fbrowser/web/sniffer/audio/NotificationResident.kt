/*
 * Process-wide singleton that puts services in the foreground under fixed notification IDs, using
 * a NotificationHelper created on first use. Calling startForeground again with the same ID
 * replaces that notification instead of adding another.
 */
package com.misaren.fbrowser.web.sniffer.audio

import android.app.Service

import com.misaren.fbrowser.utils.ContextHolder

/**
 * 常驻通知监听管理器
 *
 * @remarks 提供对常驻进程唯一通知id接口
 */
class NotificationResident {

    companion object {

        /**
         * The two IDs differ, so the generic and the music foreground notifications never replace
         * each other.
         */
        const val NOTIFY_SERVICE_ID = 1003

        const val NOTIFY_MUSIC_ID = 1004

        @Volatile
        private var instance: NotificationResident? = null

        fun getInstance(): NotificationResident {
            if (instance == null) {
                synchronized(NotificationResident::class.java) {
                    if (instance == null) {
                        instance = NotificationResident()
                    }
                }
            }
            return instance!!
        }
    }

    private val helper: NotificationHelper by lazy {
        NotificationHelper(ContextHolder.context)
    }

    fun closeNotification(id: Int) {
        helper.cancel(id)
    }

    fun startEmptyForeground(service: Service) {
        val emptyNotification = helper.getEmptyNotification()
        service.startForeground(NOTIFY_SERVICE_ID, emptyNotification)
    }

    fun startMusicForeground(service: Service) {
        val musicNotification = helper.getMusicNotification()
        service.startForeground(NOTIFY_MUSIC_ID, musicNotification)
    }
}
