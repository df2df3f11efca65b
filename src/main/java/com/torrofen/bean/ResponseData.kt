package com.torrofen.bean

/**
 * 数据bean
 */

data class ResponseData<out T>(
    val success: Boolean? = null,
    val data: T? = null,
    var error: ErrorData? = null
)
