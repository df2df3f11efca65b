/*
 * Carries a single nullable access token string from a login response.
 */
package com.torrofen.bean

data class LoginInfo(
        val access_token: String?
)
