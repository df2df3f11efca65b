/*
 * Wraps a single token string, which stays null when absent.
 */
package com.torrofen.bean

data class IdCardTokenInfo(
    val token: String?
)
