/*
 * Gives bound clients the MusicService through a weak reference, so getService returns null once
 * the service is collected.
 */
package com.misaren.fbrowser.web.sniffer.audio

import android.os.Binder
import java.lang.ref.WeakReference

class LocalMusicBinder(musicService: MusicService) : Binder() {
    private val weakReference: WeakReference<MusicService> = WeakReference(musicService)

    fun getService(): MusicService? {
        return weakReference.get()
    }

}
