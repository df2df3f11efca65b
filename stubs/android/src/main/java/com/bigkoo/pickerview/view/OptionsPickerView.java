// Stands in for com.bigkoo.pickerview.view.OptionsPickerView, the options picker; a stand-in, as no registry serves
// that library. show() opens a Dialog built in code: Cancel, the title and OK above three linked NumberPickers
// (tagged "options1", "options2", "options3"; the buttons "cancel" and "submit"). A column with no items shows
// nothing and gives index 0.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.Collections;
import java.util.List;

public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private String title = "";
    private Integer submitColor, cancelColor;
    private int[] initial = {0, 0, 0};
    private List<T> items1 = Collections.emptyList();
    private List<List<T>> items2;
    private List<List<List<T>>> items3;
    private int o1, o2, o3;
    private Dialog dialog;
    private NumberPicker[] pickers;
    private Button submit;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setTitleText(String title) { this.title = title == null ? "" : title; }

    public void setSubmitColor(int color) { submitColor = color; }

    public void setCancelColor(int color) { cancelColor = color; }

    public void setSelectOptions(int o1, int o2, int o3) {
        initial = new int[]{o1, o2, o3};
        select(o1, o2, o3);
    }

    /** The columns' items: the second and third levels are indexed by the selected first (and second) index. */
    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        items1 = options1 == null ? Collections.emptyList() : options1;
        items2 = options2;
        items3 = options3;
        select(initial[0], initial[1], initial[2]);
    }

    /** Selects the given indices (each clamped to its column) and shows them in the pickers. */
    public void select(int o1, int o2, int o3) {
        this.o1 = clamp(o1, items1);
        this.o2 = clamp(o2, level2());
        this.o3 = clamp(o3, level3());
        refresh(0);
    }

    /** The selected indices {options1, options2, options3}. */
    public int[] getSelectedOptions() { return new int[]{o1, o2, o3}; }

    /** Tells the listener the selected indices, as the OK button does (which then dismisses). */
    public void returnData() {
        if (listener != null) listener.onOptionsSelect(o1, o2, o3, submit);
    }

    public void show() {
        if (dialog == null) dialog = createDialog();
        refresh(0);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public boolean isShowing() { return dialog != null && dialog.isShowing(); }

    /** The dialog, once show() has been called; null before. */
    public Dialog getDialog() { return dialog; }

    /** The NumberPicker of column 0, 1 or 2, once show() has been called; null before. */
    public NumberPicker getPicker(int column) { return pickers == null ? null : pickers[column]; }

    private List<T> level2() { return at(items2, o1); }

    private List<T> level3() { return at(at(items3, o1), o2); }

    private static <E> List<E> at(List<List<E>> lists, int i) {
        return lists == null || i >= lists.size() || lists.get(i) == null ? Collections.emptyList() : lists.get(i);
    }

    private static int clamp(int i, List<?> items) { return Math.max(0, Math.min(i, items.size() - 1)); }

    private Dialog createDialog() {
        Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout bar = new LinearLayout(context);
        Button cancel = button("Cancel", "cancel", cancelColor);
        cancel.setOnClickListener(v -> d.dismiss());
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        submit = button("OK", "submit", submitColor);
        submit.setOnClickListener(v -> {
            returnData();
            d.dismiss();
        });
        bar.addView(cancel);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bar.addView(submit);

        LinearLayout columns = new LinearLayout(context);
        pickers = new NumberPicker[3];
        for (int i = 0; i < 3; i++) {
            NumberPicker p = new NumberPicker(context);
            p.setTag("options" + (i + 1));
            p.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            columns.addView(p, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            pickers[i] = p;
        }
        // Changing a column resets the columns after it to their first item.
        pickers[0].setOnValueChangedListener((p, old, v) -> { o1 = v; o2 = 0; o3 = 0; refresh(1); });
        pickers[1].setOnValueChangedListener((p, old, v) -> { o2 = v; o3 = 0; refresh(2); });
        pickers[2].setOnValueChangedListener((p, old, v) -> o3 = v);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(columns);
        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return d;
    }

    private Button button(String text, String tag, Integer color) {
        Button b = new Button(context);
        b.setText(text);
        b.setTag(tag);
        if (color != null) b.setTextColor(color);
        return b;
    }

    /** Fills the pickers from column {@code from} on with their items and selected indices. */
    private void refresh(int from) {
        if (pickers == null) return;
        if (from <= 0) fill(pickers[0], items1, o1);
        if (from <= 1) {
            fill(pickers[1], level2(), o2);
            pickers[1].setVisibility(items2 == null ? View.GONE : View.VISIBLE);
        }
        fill(pickers[2], level3(), o3);
        pickers[2].setVisibility(items3 == null ? View.GONE : View.VISIBLE);
    }

    private static void fill(NumberPicker p, List<?> items, int value) {
        String[] labels = new String[Math.max(1, items.size())];
        labels[0] = "";
        for (int i = 0; i < items.size(); i++) labels[i] = label(items.get(i));
        p.setDisplayedValues(null);
        p.setMinValue(0);
        p.setMaxValue(labels.length - 1);
        p.setDisplayedValues(labels);
        p.setValue(value);
        p.setEnabled(!items.isEmpty());
    }

    private static String label(Object item) {
        String s = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        return s == null ? "" : s;
    }
}
