/*
 * Parcelable short-video record with an optional list of full entries. writeToParcel writes the
 * fields in a fixed order, and CREATOR.createFromParcel reads them back in that same order, so a
 * field added to one side must be added to the other at the same position.
 */
package com.misaren.fbrowser.data.model

import android.os.Parcel
import android.os.Parcelable

data class ShortVideo(
    val id: Int,
    val title: String,
    val url: String,
    val key: String,
    val create_time: String,
    val cover: String?,
    var fulls: List<ShortVideoFull>?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<ShortVideo> {
        override fun createFromParcel(parcel: Parcel): ShortVideo {
            // title, url, key and create_time are asserted non-null and throw if null, while cover
            // may be null.
            return ShortVideo(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    // A nonzero flag means the list size follows, then each entry in order; flag 1
                    // and size 2 are followed by two entries.
                    val n = parcel.readInt()
                    val array = ArrayList<ShortVideoFull>(n)
                    var i = n
                    while (i != 0) {
                        array.add(ShortVideoFull.CREATOR.createFromParcel(parcel))
                        i--
                    }
                    array
                } else {
                    // Flag 0 restores fulls as null rather than as an empty list.
                    null
                }
            )
        }

        override fun newArray(size: Int): Array<ShortVideo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeString(key)
        parcel.writeString(create_time)
        parcel.writeString(cover)
        // A local copy lets the null check smart-cast the mutable property.
        val fullList = fulls
        if (fullList != null) {
            parcel.writeInt(1)
            parcel.writeInt(fullList.size)
            fullList.forEach {
                it.writeToParcel(parcel, 0)
            }
        } else
            parcel.writeInt(0)
    }
}
