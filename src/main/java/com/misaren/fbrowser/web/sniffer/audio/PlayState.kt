/*
 * Integer state codes that MusicService writes into MusicPlayer.state. The State annotation lets
 * lint check that an Int holds one of these values.
 */
package com.misaren.fbrowser.web.sniffer.audio

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

object PlayState {
    const val ERROR = -1
    const val NONE = 0
    const val IDLE = 1
    const val PREPARING = 3
    const val PLAYING = 4
    const val PAUSED = 5
    const val STOPPED = 6

    @IntDef(ERROR, NONE, IDLE, PREPARING, PLAYING, PAUSED, STOPPED)
    @Retention(AnnotationRetention.SOURCE)
    annotation class State
}
