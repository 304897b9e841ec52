// Stand-in for com.huawei.hms.ml.scan.HmsScan (Huawei ScanKit, a vendor SDK): one scanned code, its
// text and the kind of content it holds.
package com.huawei.hms.ml.scan

import android.os.Parcel
import android.os.Parcelable

class HmsScan(val scanTypeForm: Int, val originalValue: String) : Parcelable {

    companion object {
        const val URL_FORM = 1
        const val TEXT_FORM = 2

        /** A scan of [text]: a web address is URL_FORM, anything else TEXT_FORM. */
        fun of(text: String) =
            HmsScan(if (text.startsWith("http://") || text.startsWith("https://")) URL_FORM else TEXT_FORM, text)

        @JvmField
        val CREATOR = object : Parcelable.Creator<HmsScan> {
            override fun createFromParcel(source: Parcel) = HmsScan(source.readInt(), source.readString() ?: "")
            override fun newArray(size: Int) = arrayOfNulls<HmsScan>(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(scanTypeForm)
        dest.writeString(originalValue)
    }

    override fun describeContents() = 0
}
