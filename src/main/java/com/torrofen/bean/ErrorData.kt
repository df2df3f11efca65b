/*
 * Carries an optional numeric code and message; code stays reassignable after construction.
 */
package com.torrofen.bean

data class ErrorData(var code: Int? = null, val message: String? = null)
