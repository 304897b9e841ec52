/*
 * Holds one fun-wall entry that can be passed through a Parcel; only url must be non-null.
 */
package com.misaren.fbrowser.data.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code from the constructor properties.
 */
@Parcelize
data class FunWallItem(
    val id: Int?,
    val title: String?,
    val description: String?,
    val image: String?,
    val background_colors:  Array<String>?,
    val url : String,
    val title_text_color: String? = null,
    val body_text_color: String? = null,
    val dark_theme: FunWallDarkTheme?= null
) : Parcelable
