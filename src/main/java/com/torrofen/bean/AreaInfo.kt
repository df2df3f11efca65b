/*
 * An area node for a picker, with child areas nested in son; the picker shows area_name.
 */
package com.torrofen.bean

import com.contrarywind.interfaces.IPickerViewData

data class AreaInfo(
    val area_name: String?,
    val id: String?,
    val parent: String?,
    val son: List<AreaInfo>?
) : IPickerViewData {
    override fun getPickerViewText() = area_name
}
