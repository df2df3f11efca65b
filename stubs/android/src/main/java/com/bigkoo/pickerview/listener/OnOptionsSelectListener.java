// Stands in for com.bigkoo.pickerview.listener.OnOptionsSelectListener of the options picker; a stand-in, as no
// registry serves that library.
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Told the three chosen indices (0 for a column with no items) when the picker's OK is pressed. */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
