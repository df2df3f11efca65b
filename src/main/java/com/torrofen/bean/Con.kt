/*
 * Pairs an id with an active value, both nullable strings.
 */
package com.torrofen.bean

data class Con(
    val id: String?,
    val active: String?
)
