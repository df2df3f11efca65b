/*
 * Shows contracts the user already holds as item_contract_ing rows: name, total profit, released
 * amount, expiry, activity value, daily profit, and either a give-away label or the cid. Daily
 * profit is not read from the item; it is computed at bind time from c_profit and c_term.
 */
package com.torrofen.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.R
import com.torrofen.bean.ContractsIng
import com.torrofen.ext.toFormatFloat
import java.math.BigDecimal
import java.math.RoundingMode

class ContractIngAdapter(mActivity: Activity, list: ArrayList<ContractsIng>?) :
	BaseAdapter<ContractsIng, ContractIngAdapter.HoldView>(mActivity, list) {
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HoldView {
		val view = inflater.inflate(R.layout.item_contract_ing, parent, false)
		return HoldView(view)
	}

	override fun onBindViewHolder(holder: HoldView, position: Int) {
		val ing = list[position]
		holder.name.text = ing.c_name
		holder.profit.text = ing.c_profit?.toFormatFloat("0.00") ?: "0.00"
		holder.release.text = mActivity.getString(R.string.contract_awarded, ing.release)
		holder.time.text = mActivity.getString(R.string.exp_time, ing.exp_at)
		holder.active.text = ing.cons?.active?.toFormatFloat("0.00") ?: "0.00"
		// A null or non-numeric term becomes null here, which shows "0.00".
		val c_term = ing.c_term?.toBigDecimalOrNull()
		// daily profit = total profit / term, guarding against a zero term of any scale
		val dayProfit = if (c_term == null || c_term.signum() == 0) "0.00" else (ing.c_profit?.toBigDecimalOrNull()
			?: BigDecimal.ZERO).divide(c_term, 2, RoundingMode.HALF_DOWN).toString()
		// For example, c_profit "100" over c_term "30" gives "3.33". HALF_DOWN rounds an exact tie
		// such as 1.125 down to 1.12. A null or non-numeric profit counts as zero.
		holder.dayProfit.text = dayProfit
		holder.num.apply {
			// A row counts as a give-away when the type name contains the give_away string
			// resource for the current locale. A null type or name falls through to the cid
			// branch.
			if (ing.type?.name?.contains(mActivity.getString(R.string.give_away)) == true) {
				setTextColor(mActivity.resources.getColor(R.color.color_FF4700))
				text = mActivity.resources.getString(R.string.give_away2)
			} else {
				setTextColor(mActivity.resources.getColor(R.color.color_1C))
				text = ing.cid
			}
		}
	}

	inner class HoldView(view: View) : RecyclerView.ViewHolder(view) {
		val name = view.findViewById<TextView>(R.id.tv_name)
		val profit = view.findViewById<TextView>(R.id.tv_profit)
		val release = view.findViewById<TextView>(R.id.tv_release)
		val time = view.findViewById<TextView>(R.id.tv_time)
		val num = view.findViewById<TextView>(R.id.tv_num)
		val active = view.findViewById<TextView>(R.id.tv_active)
		val dayProfit = view.findViewById<TextView>(R.id.tv_dayProfit)
	}
}
