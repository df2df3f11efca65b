// Stands in for com.zhpan.bannerview.BaseViewHolder of the banner library; a stand-in, as no registry serves that
// library.
package com.zhpan.bannerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Holds one banner page; itemView is the root of the adapter's inflated layout. */
public class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
