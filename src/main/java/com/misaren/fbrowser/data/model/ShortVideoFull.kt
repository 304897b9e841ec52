/*
 * Parcelable detail entry for a short video, also written inline inside a ShortVideo parcel.
 * writeToParcel and createFromParcel must keep the same seven-field order, because ShortVideo
 * reads its entries back-to-back with no separators.
 */
package com.misaren.fbrowser.data.model

import android.os.Parcel
import android.os.Parcelable

data class ShortVideoFull(
    val id: Int,

    val title: String,

    val url: String,

    val description: String?,

    val create_time: String,

    val icon: String?,

    val mark: String?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<ShortVideoFull> {
        override fun createFromParcel(parcel: Parcel): ShortVideoFull {
            // title, url and create_time use !! and throw on null, while description, icon and
            // mark stay nullable.
            return ShortVideoFull(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ShortVideoFull?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeString(description)
        parcel.writeString(create_time)
        parcel.writeString(icon)
        parcel.writeString(mark)
    }
}
