package com.torrofen.bean

/**
 * 返点日志
 */

data class RebateLog(
    val calculate_type: String?,
    val created_at: String?,
    val id: String?,
    val num: String?,
    val num_after: String?,
    val num_before: String?,
    val order_id: String?,
    val remark: String?,
    val type: String?,
    val uid: String?,
    val updated_at: String?
)
