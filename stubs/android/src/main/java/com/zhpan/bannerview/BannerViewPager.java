// Stands in for com.zhpan.bannerview.BannerViewPager, the banner view; a stand-in, as no registry serves that
// library. A FrameLayout holding a ViewPager2 that shows the adapter's pages; no auto-scroll and no indicator.
package com.zhpan.bannerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Collections;
import java.util.List;

public class BannerViewPager<T> extends FrameLayout {
    private final ViewPager2 viewPager;
    private BaseBannerAdapter<T> adapter;
    private OnPageClickListener pageClickListener;
    private Lifecycle lifecycle;
    private int indicatorSliderGap;

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager2(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public BannerViewPager<T> setAdapter(BaseBannerAdapter<T> adapter) {
        this.adapter = adapter;
        if (adapter != null) adapter.pageClickListener = pageClickListener;
        return this;
    }

    public BaseBannerAdapter<T> getAdapter() { return adapter; }

    /** Kept only: with no auto-scroll there is nothing to start or stop. */
    public BannerViewPager<T> setLifecycleRegistry(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
        return this;
    }

    /** Calls the listener with a page's itemView and position when that page is clicked. */
    public BannerViewPager<T> setOnPageClickListener(OnPageClickListener listener) {
        pageClickListener = listener;
        if (adapter != null) adapter.pageClickListener = listener;
        return this;
    }

    /** Kept only: no indicator is drawn. */
    public BannerViewPager<T> setIndicatorSliderGap(int gap) {
        indicatorSliderGap = gap;
        return this;
    }

    /** Shows the adapter's pages (set the adapter first). */
    public void create() {
        if (adapter == null) throw new IllegalStateException("set an adapter before create()");
        viewPager.setAdapter(adapter);
    }

    public void create(List<T> data) {
        create();
        refreshData(data);
    }

    /** Replaces the pages' data and shows the new pages. */
    public void refreshData(List<T> data) {
        if (adapter != null) adapter.setData(data);
    }

    /** The pages' data (empty while there is no adapter). */
    public List<T> getData() { return adapter == null ? Collections.emptyList() : adapter.getData(); }

    /** The ViewPager2 that shows the pages. */
    public ViewPager2 getViewPager() { return viewPager; }

    public int getCurrentItem() { return viewPager.getCurrentItem(); }

    public void setCurrentItem(int item) { viewPager.setCurrentItem(item, false); }

    public interface OnPageClickListener {
        void onPageClick(View clickedView, int position);
    }
}
