/*
 * Holds a user's team summary, including an optional nested InviteUser, and passes it through an
 * Android Parcel. writeToParcel and Creator walk the fields in the same order. An int flag comes
 * before the nested object so the reader knows whether to read it.
 */
package com.torrofen.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 团队信息
 */

data class TeamInfo(
    val activity_val: String?,//板块有效数据
    val exp_val: String?,
    val expertise_valid_active: String?,//专家资格有效数据
    val invite_user: InviteUser?,//我的上级
    val min_area_active: String?,//小区有效数据
    val share_code: String?,//邀请码
    val share_code_img: String?,//邀请码图片
    val total_active: String?//团队有效数据
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(activity_val)
        writeString(exp_val)
        writeString(expertise_valid_active)
        // Writing 1 or 0 tells Creator whether InviteUser data follows; without it every later
        // readString would be misaligned.
        writeInt(if (invite_user != null) 1 else 0)
        // The nested fields sit between the flag and min_area_active, where Creator hands the same
        // Parcel to InviteUser.CREATOR.
        invite_user?.writeToParcel(this, 0)
        writeString(min_area_active)
        writeString(share_code)
        writeString(share_code_img)
        writeString(total_active)
    }

    class Creator : Parcelable.Creator<TeamInfo> {
        override fun createFromParcel(`in`: Parcel): TeamInfo = TeamInfo(
            `in`.readString(),
            `in`.readString(),
            `in`.readString(),
            // a leading 1 marks a present invite_user
            if (`in`.readInt() != 0) InviteUser.CREATOR.createFromParcel(`in`) else null,
            `in`.readString(),
            `in`.readString(),
            `in`.readString(),
            `in`.readString()
        )

        override fun newArray(size: Int): Array<TeamInfo?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TeamInfo> = Creator()
    }
}
