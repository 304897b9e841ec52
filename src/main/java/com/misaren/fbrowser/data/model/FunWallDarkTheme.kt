/*
 * Dark-mode style values made Parcelable by hand: writeToParcel and createFromParcel must move the
 * three fields in one order, array first, then title and body colours.
 */
package com.misaren.fbrowser.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 深色模式下的样式
 */
data class FunWallDarkTheme(
    val background_colors: Array<String>?,
    val title_text_color: String? = null,
    val body_text_color: String? = null
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringArray(background_colors)
        parcel.writeString(title_text_color)
        parcel.writeString(body_text_color)
    }

    companion object CREATOR : Parcelable.Creator<FunWallDarkTheme> {
        override fun createFromParcel(parcel: Parcel): FunWallDarkTheme {
            // Reads fields in the order writeToParcel wrote them; a null array comes back as null.
            return FunWallDarkTheme(parcel.createStringArray(),parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<FunWallDarkTheme?> {
            return arrayOfNulls(size)
        }
    }
}
