/*
 * Holds one contract record as nullable string fields, plus nullable type and cons values that
 * nest other objects.
 */
package com.torrofen.bean

data class ContractsIng(
    val buy_money: String?,
    val c_name: String?,
    val c_profit: String?,
    val c_term: String?,
    val cid: String?,
    val created_at: String?,
    val exp_at: String?,
    val id: String?,
    val release: String?,
    val status: String?,
    val type: Type?,
    val uid: String?,
    val updated_at: String?,
    val cons: Con?
)
