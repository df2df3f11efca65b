/*
 * Holds a user's profile as 31 nullable strings and lets it travel between Android components as a
 * Parcelable. writeToParcel flattens the fields one string at a time in constructor order. The
 * nested Creator, reached through the static CREATOR field, rebuilds an instance by reading
 * strings back and passing them to the constructor by position. No names or lengths are stored, so
 * matching order is the only link between writing and reading.
 */
package com.torrofen.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * As a data class, equals, hashCode, toString and copy cover all 31 properties; is_register is the
 * only var, so it alone can change after construction.
 */
data class UserInfo(
    val activate: String?,
    val activity_val: String?,
    val allow_contracts: String?,
    val allow_trade: String?,
    val avatar: String?,
    val exp_val: String?,
    val id: String?,
    val id_num: String?,
    val invite_uid: String?,
    var is_register: String?,
val level_id: String?,
    val level_name: String?,
    val mobile: String?,
    val new_user: String?,
    val nickname: String?,
    val partner_type: String?,
    val pd_frozen_num: String?,
    val pd_num: String?,
    val promotes_id: String?,
    val task_done: String?,
    val score_num: String?,
    val contracts_total: String?,
    val sex: String?,
    val share_code: String?,
    val user_name: String?,
    val task_total: String?,
    val province_name: String?,
    val city_name: String?,
    val area_name: String?,
    val share_qrcode_str: String?,
    val promotes_name: String?
) : Parcelable {

    /**
     * Adding, removing or reordering a constructor property needs the same change here and in
     * createFromParcel, otherwise every later value lands in the wrong property. writeString
     * accepts null and readString returns it, so null fields survive the round trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(activate)
        parcel.writeString(activity_val)
        parcel.writeString(allow_contracts)
        parcel.writeString(allow_trade)
        parcel.writeString(avatar)
        parcel.writeString(exp_val)
        parcel.writeString(id)
        parcel.writeString(id_num)
        parcel.writeString(invite_uid)
        parcel.writeString(is_register)
        parcel.writeString(level_id)
        parcel.writeString(level_name)
        parcel.writeString(mobile)
        parcel.writeString(new_user)
        parcel.writeString(nickname)
        parcel.writeString(partner_type)
        parcel.writeString(pd_frozen_num)
        parcel.writeString(pd_num)
        parcel.writeString(promotes_id)
        parcel.writeString(task_done)
        parcel.writeString(score_num)
        parcel.writeString(contracts_total)
        parcel.writeString(sex)
        parcel.writeString(share_code)
        parcel.writeString(user_name)
        parcel.writeString(task_total)
        parcel.writeString(province_name)
        parcel.writeString(city_name)
        parcel.writeString(area_name)
        parcel.writeString(share_qrcode_str)
        parcel.writeString(promotes_name)
    }

    /**
     * Returns 0 because no field is a file descriptor, the only content this bit mask flags.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<UserInfo> {
        // Reads the fields in the same order writeToParcel writes them
        override fun createFromParcel(parcel: Parcel): UserInfo {
            // Kotlin evaluates arguments left to right, so the first readString fills activate and
            // the 31st fills promotes_name.
            return UserInfo(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Every slot of the returned array starts as null.
         */
        override fun newArray(size: Int): Array<UserInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = Creator()
    }
}
