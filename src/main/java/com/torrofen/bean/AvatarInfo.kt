/*
 * Pairs an avatar id with its signed_url; either may be null.
 */
package com.torrofen.bean

data class AvatarInfo(
    val id: String?,
    val signed_url: String?
)
