/*
 * Plain data holder of nullable strings, so absent values are allowed; it overlaps InviteUser's
 * fields but is not Parcelable and adds several more.
 */
package com.torrofen.bean

data class Invitee(
        val activity_val: String?,
        val avatar: String?,
        val exp_val: String?,
        val is_register: String?,
        val level_id: String?,
        val level_name: String?,
        val min_area_active_val: String?,
        val mobile: String?,
        val nickname: String?,
        val promotes_name: String?,
        val created_at: String?,
    val valid_expertise_user_val: String?,
    val base_activity_val: String?
)
