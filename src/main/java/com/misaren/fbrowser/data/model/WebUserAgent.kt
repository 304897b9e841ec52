package com.misaren.fbrowser.data.model

import android.os.Parcel
import android.os.Parcelable

data class WebUserAgent(
    val platform: String,
    val ua: String?
) : Parcelable {

    /**
     * Reads fields in writeToParcel's order; a null platform makes the !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Write order must match the Parcel constructor's read order.
        parcel.writeString(platform)
        parcel.writeString(ua)
    }

    companion object CREATOR : Parcelable.Creator<WebUserAgent> {

        override fun createFromParcel(parcel: Parcel): WebUserAgent {
            return WebUserAgent(parcel)
        }

        override fun newArray(size: Int): Array<WebUserAgent?> {
            return arrayOfNulls(size)
        }

    }
}
