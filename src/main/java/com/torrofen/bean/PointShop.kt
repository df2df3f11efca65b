/*
 * Holds one points-shop item as seven nullable strings and passes it through an Android Parcel.
 * writeToParcel writes the fields in declaration order and Creator reads them back in that order,
 * so both lists must change together.
 */
package com.torrofen.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 积分商城商品
 */

data class PointShop(
    val desc: String?,
    val id: String?,
    val num: String?,
    val status: String?,
    val title: String?,
    val type: String?,
    val `val`: String?
) : Parcelable {
    override fun describeContents() = 0
    /**
     * writeString accepts null, so an absent field comes back as null from readString.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(desc)
        writeString(id)
        writeString(num)
        writeString(status)
        writeString(title)
        writeString(type)
        writeString(`val`)
    }

    class Creator : Parcelable.Creator<PointShop> {
        override fun createFromParcel(`in`: Parcel): PointShop = PointShop(
            `in`.readString(),
            `in`.readString(),
            `in`.readString(),
            `in`.readString(),
            `in`.readString(),
            `in`.readString(),
            `in`.readString()
        )

        override fun newArray(size: Int): Array<PointShop?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PointShop> = Creator()
    }
}
