/*
 * Shows each RebateLog as an item_rebate row with its remark, creation time and a signed amount,
 * using the same layout and sign rule as ActivityAdapter.
 */
package com.torrofen.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.R
import com.torrofen.bean.RebateLog
import com.torrofen.ext.toFormatFloat

class RebateAdapter(mActivity: Activity, list: ArrayList<RebateLog>?) :
	BaseAdapter<RebateLog, RebateAdapter.HoldView>(mActivity, list) {
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HoldView {
		val view = inflater.inflate(R.layout.item_rebate, parent, false)
		return HoldView(view)
	}

	override fun onBindViewHolder(holder: HoldView, position: Int) {
		val log = list[position]
		holder.remark.text = log.remark
		holder.time.text = log.created_at
		// "+" appears only for a calculate_type of exactly "1"; any other value, including null,
		// gives "-". A null num prints "0.00", so it can read "-0.00".
		holder.num.text = (if (log.calculate_type == "1") "+" else "-") + (log.num?.toFormatFloat("0.00") ?: "0.00")
	}

	inner class HoldView(view: View) : RecyclerView.ViewHolder(view) {
		val remark = view.findViewById<TextView>(R.id.tv_remark)
		val time = view.findViewById<TextView>(R.id.tv_time)
		val num = view.findViewById<TextView>(R.id.tv_num)
	}
}
