/*
 * Holds one activity record's calculate_type, created_at, num and remark as nullable strings.
 */
package com.torrofen.bean

data class ActiveInfo(
    val calculate_type: String?,
    val created_at: String?,
    val num: String?,
    val remark: String?
)
