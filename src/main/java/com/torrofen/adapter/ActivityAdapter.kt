/*
 * Shows each ActiveInfo as an item_rebate row with its remark, creation time and a signed amount.
 * The holder looks up its three TextViews once, so each bind only sets text.
 */
package com.torrofen.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.R
import com.torrofen.bean.ActiveInfo
import com.torrofen.ext.toFormatFloat

class ActivityAdapter(mActivity: Activity, list: ArrayList<ActiveInfo>?) :
	BaseAdapter<ActiveInfo, ActivityAdapter.HoldView>(mActivity, list) {
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HoldView {
		val view = inflater.inflate(R.layout.item_rebate, parent, false)
		return HoldView(view)
	}

	override fun onBindViewHolder(holder: HoldView, position: Int) {
		val info = list[position]
		holder.remark.text = info.remark
		holder.time.text = info.created_at
		// A calculate_type of exactly "1" gives "+"; any other value, including null, gives "-". A
		// null num prints "0.00", so a missing amount with a non-"1" type reads "-0.00".
		holder.num.text = (if (info.calculate_type == "1") "+" else "-") + (info.num?.toFormatFloat("0.00") ?: "0.00")
	}

	inner class HoldView(view: View) : RecyclerView.ViewHolder(view) {
		val remark = view.findViewById<TextView>(R.id.tv_remark)
		val time = view.findViewById<TextView>(R.id.tv_time)
		val num = view.findViewById<TextView>(R.id.tv_num)
	}
}
