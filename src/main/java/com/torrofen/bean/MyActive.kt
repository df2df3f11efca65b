/*
 * Pairs two nullable string values with a paginated list of ActiveInfo entries.
 */
package com.torrofen.bean

data class MyActive(
        val activity_val: String?,
        val activity_add_val: String?,
        val items: Pagination<ActiveInfo>
)
