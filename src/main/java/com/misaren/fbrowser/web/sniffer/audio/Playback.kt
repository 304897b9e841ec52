/*
 * Playback commands that MusicService implements and that its start-intent actions call.
 */
package com.misaren.fbrowser.web.sniffer.audio

/**
 * Musical playback action interface.
 * 播放动作接口
 */
interface Playback {
    fun play()
    fun play(index: Int)
    fun resume()
    fun playNext()
    fun playPrevious()
    fun pause()
    fun stop()
    fun seekTo(msec: Int)
}
