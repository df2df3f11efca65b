/*
 * Carries broadcast, ad_app_id and novice_guide_url as nullable strings.
 */
package com.torrofen.bean

data class BasicInfo(
    val broadcast: String?,
    val ad_app_id: String?,
    val novice_guide_url: String?
)
