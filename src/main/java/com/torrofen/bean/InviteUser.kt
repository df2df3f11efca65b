/*
 * Holds eleven nullable string fields describing an invited user and makes the class Parcelable so
 * instances can travel through Android Parcels. writeToParcel flattens the fields in constructor
 * order. The nested Creator, exposed as CREATOR, rebuilds an instance by reading them back in that
 * same order.
 */
package com.torrofen.bean

import android.os.Parcel
import android.os.Parcelable

data class InviteUser(
        val avatar: String?,
        val activate: String?,
        val activity_val: String?,
        val exp_val: String?,
        val expertise_valid_active: String?,
        val is_register: String?,//注册
        val level_id: String?,
        val min_area_active: String?,
        val mobile: String?,
        val nickname: String?,
        val created_at: String?
) : Parcelable {

    /**
     * Any change to field order or count here must be mirrored in createFromParcel, or values will
     * land in the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(avatar)
        parcel.writeString(activate)
        parcel.writeString(activity_val)
        parcel.writeString(exp_val)
        parcel.writeString(expertise_valid_active)
        parcel.writeString(is_register)
        parcel.writeString(level_id)
        parcel.writeString(min_area_active)
        parcel.writeString(mobile)
        parcel.writeString(nickname)
        parcel.writeString(created_at)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<InviteUser> {
        // Fields are read in the same order writeToParcel writes them
        override fun createFromParcel(parcel: Parcel): InviteUser {
            return InviteUser(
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
                    parcel.readString())
        }

        /**
         * Every slot starts null for the caller to fill.
         */
        override fun newArray(size: Int): Array<InviteUser?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InviteUser> = Creator()
    }
}
