/*
 * Pairs a list of integer counts with an optional list of contracts.
 */
package com.torrofen.bean

data class ContractsInfo(
    val count: List<Int>?,
    val list: ArrayList<Contract>?
)
