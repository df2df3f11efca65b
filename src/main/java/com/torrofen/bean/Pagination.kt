/*
 * Generic page wrapper holding a nullable item list and nullable page number.
 */
package com.torrofen.bean

data class Pagination<T>(
        val data: ArrayList<T>?,
        val current_page: Int?
)
