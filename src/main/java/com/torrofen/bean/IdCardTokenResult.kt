/*
 * Holds an ID number, real name and status, each a nullable string.
 */
package com.torrofen.bean

data class IdCardTokenResult(
    val id_num: String?,
    val id_real_name: String?,
    val status: String?
)
