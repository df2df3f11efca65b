package com.torrofen.bean

/**
 * 返点日志
 */

data class RebateLogInfo(
    val point_list: Pagination<RebateLog>?,
    val point_num: String?
)
