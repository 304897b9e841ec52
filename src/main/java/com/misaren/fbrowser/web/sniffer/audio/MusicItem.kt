package com.misaren.fbrowser.web.sniffer.audio

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One sniffed audio, handed to MusicService in an intent; equal when title and url match.
 */
@Parcelize
data class MusicItem(val title: String?, val url: String) : Parcelable
