// Stands in for com.bigkoo.pickerview.builder.OptionsPickerBuilder of the options picker; a stand-in, as no registry
// serves that library.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private String title = "";
    private Integer submitColor, cancelColor;
    private int o1, o2, o3;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public OptionsPickerBuilder setTitleText(String title) { this.title = title; return this; }

    public OptionsPickerBuilder setSubmitColor(int color) { submitColor = color; return this; }

    public OptionsPickerBuilder setCancelColor(int color) { cancelColor = color; return this; }

    /** The indices the picker opens at; clamped to the items once they are set. */
    public OptionsPickerBuilder setSelectOptions(int o1, int o2, int o3) {
        this.o1 = o1;
        this.o2 = o2;
        this.o3 = o3;
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        OptionsPickerView<T> view = new OptionsPickerView<>(context, listener);
        view.setTitleText(title);
        if (submitColor != null) view.setSubmitColor(submitColor);
        if (cancelColor != null) view.setCancelColor(cancelColor);
        view.setSelectOptions(o1, o2, o3);
        return view;
    }
}
