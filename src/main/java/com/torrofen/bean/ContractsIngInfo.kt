/*
 * Pairs integer counts with a Pagination of ContractsIng records; either may be null.
 */
package com.torrofen.bean

data class ContractsIngInfo(
    val count: List<Int>?,
    val list: Pagination<ContractsIng>?
)
