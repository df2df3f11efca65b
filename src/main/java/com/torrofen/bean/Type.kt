package com.torrofen.bean

/**
 * 数据bean
 */

data class Type(
    val id: String?,
    val name: String?
)
