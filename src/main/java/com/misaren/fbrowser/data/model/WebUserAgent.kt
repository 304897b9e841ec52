package com.misaren.fbrowser.data.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.misaren.fbrowser.R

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

        /**
         * The order here is the order shown in the selection dialog. The Android entry has a null
         * agent string, which SettingGeneralActivity.getUAPlatform maps back to Android. The other strings must match the
         * cases in getUAPlatform character for character, or the label falls back to Android.
         */
        fun defaults(context: Context): List<WebUserAgent> =
            ArrayList<WebUserAgent>().apply {
                add(WebUserAgent(context.getString(R.string.android), null))
                add(WebUserAgent(context.getString(R.string.iphone), "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_0 like Mac OS X; en-us) AppleWebKit/532.9 (KHTML, like Gecko) Version/4.0.5 Mobile/8A293 Safari/6531.22.7"))
                add(WebUserAgent(context.getString(R.string.ipad), "Mozilla/5.0 (iPad; U; CPU OS 4_2_1 like Mac OS X; en-us) AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.2 Mobile/8C148 Safari/6533.18.5"))
                add(WebUserAgent(context.getString(R.string.desktop), "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.49 Safari/532.5"))
                add(WebUserAgent(context.getString(R.string.wap), "Mozilla/5.0 (Symbian/3; Series60/5.2 NokiaN8-00/012.002; Profile/MIDP-2.1 Configuration/CLDC-1.1 ) AppleWebKit/533.4 (KHTML, like Gecko) NokiaBrowser/7.3.0 Mobile Safari/533.4 3gpp-gba"))
            }

    }
}
