// Stands in for com.contrarywind.interfaces.IPickerViewData of the options picker; a stand-in, as no registry serves
// that library.
package com.contrarywind.interfaces;

/** An item that gives the options picker its label. */
public interface IPickerViewData {
    String getPickerViewText();
}
