/*
 * Describes one banner's image link, jump and show types, name and sort as nullable strings.
 */
package com.torrofen.bean

data class BannerInfo(
    val img_link: String?,
    val jump_type: String?,
    val name: String?,
    val show_type: String?,
    val sort: String?
)
