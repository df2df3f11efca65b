/*
 * Models one contract as nullable string fields, made Parcelable through Parcelize so it can
 * travel in a Bundle or Intent.
 */
package com.torrofen.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Contract(
    val active: String?,
    val cost: String?,
    val day_profit: String?,
    val id: String?,
    val is_new: String?,
    val name: String?,
    val num: String?,
    val term: String?,
    val total_profit: String?,
    val user_total: String?,
    val yield: String?
) : Parcelable
