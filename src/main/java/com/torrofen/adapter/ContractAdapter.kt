/*
 * Lists contracts as item_contract rows and starts an exchange through the buy callback. Each bind
 * first picks a highlighted or plain style from is_new, then enables the exchange button from the
 * signed-in user's score and the stock left. The style steps form a chain: the divider's
 * visibility sets the bottom and tip visibility, and the tip's visibility sets the background and
 * text colours. Later steps read view state set earlier in the same bind, so reordering them would
 * use a recycled row's old values.
 */
package com.torrofen.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.App
import com.torrofen.R
import com.torrofen.bean.Contract
import com.torrofen.ext.toFormatFloat
import java.math.BigDecimal

class ContractAdapter(
	mActivity: Activity,
	list: ArrayList<Contract>?,
	val buy: ((View, Contract) -> Unit)
) : BaseAdapter<Contract, ContractAdapter.HoldView>(mActivity, list) {
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HoldView {
		val view = inflater.inflate(R.layout.item_contract, parent, false)
		return HoldView(view)
	}

	override fun onBindViewHolder(holder: HoldView, position: Int) {
		val contract = list[position]
		// An is_new of exactly "1" hides the divider and marks the row as highlighted; any other
		// value shows it.
		holder.line.visibility = if(contract.is_new=="1") View.GONE else View.VISIBLE
		// The bottom bar is shown exactly when the divider is, and the tip exactly when it is not.
		holder.bottom.visibility = if(holder.line.visibility == View.VISIBLE) View.VISIBLE else View.GONE
		holder.tip.visibility = if(holder.line.visibility != View.VISIBLE) View.VISIBLE else View.GONE
		holder.top.setBackgroundResource(if(holder.tip.visibility==View.VISIBLE) R.drawable.bg_ff4700_r15 else R.drawable.bg_white_r15)
		// Highlighted rows get color_f text on bg_ff4700_r15; plain rows get color_1C on
		// bg_white_r15.
		val color = mActivity.resources.getColor(if(holder.tip.visibility==View.VISIBLE) R.color.color_f else R.color.color_1C)
		holder.name.text = contract.name
		holder.name.setTextColor(color)
		holder.totalProfit.text = contract.total_profit?.toFormatFloat("0.00") ?: "0.00"
		holder.totalProfit.setTextColor(color)
		holder.dayProfit.text = contract.day_profit?.toFormatFloat("0.00") ?: "0.00"
		holder.dayProfit.setTextColor(color)
		holder.active.text = contract.active?.toFormatFloat("0.00") ?: "0.00"
		holder.active.setTextColor(color)
		// Shows units taken over units offered, e.g. "3/10".
		holder.num.text = "${contract.user_total}/${contract.num}"
		holder.num.setTextColor(color)
		holder.cost.text = mActivity.getString(R.string.contract_integral, contract.cost)
		val tipColor =
			mActivity.resources.getColor(if(holder.tip.visibility==View.VISIBLE) R.color.color_f else R.color.color_969799)
		holder.activeTip.setTextColor(tipColor)
		holder.dayProfitTip.setTextColor(tipColor)
		holder.totalProfitTip.setTextColor(tipColor)
		holder.exchange.apply {
			// If App.userInfo or its score_num is null, the button is hidden entirely.
			App.userInfo?.score_num?.let { score_num ->
				visibility = View.VISIBLE
				// The button is enabled only when the score covers the cost and stock remains. For
				// example, score 50, cost 30, num 10 and user_total 10 fail on stock. BigDecimal
				// comparison ignores scale, so "30" and "30.00" count as equal.
				if (BigDecimal(score_num) >= BigDecimal(contract.cost)
					&& BigDecimal(contract.num) > BigDecimal(contract.user_total)
				) {
					setBackgroundResource(R.drawable.bg_ff4700_r15)
					setOnClickListener {
						// Passes the button itself and the contract captured by this bind.
						buy(this, contract)
					}
				} else {
					setBackgroundResource(R.drawable.bg_e0e2e6_r15)
					// Holders are recycled, so the listener must be cleared here. Otherwise a row
					// bound earlier as enabled would still call buy.
					setOnClickListener(null)
				}
			} ?: run {
				visibility = View.GONE
			}
		}
	}

	inner class HoldView(view: View) : RecyclerView.ViewHolder(view) {
		val name = view.findViewById<TextView>(R.id.tv_name)
		val totalProfit = view.findViewById<TextView>(R.id.tv_totalProfit)
		val dayProfit = view.findViewById<TextView>(R.id.tv_dayProfit)
		val active = view.findViewById<TextView>(R.id.tv_active)
		val num = view.findViewById<TextView>(R.id.tv_num)
		val cost = view.findViewById<TextView>(R.id.tv_cost)
		val exchange = view.findViewById<TextView>(R.id.tv_pay_setting)
		val line = view.findViewById<View>(R.id.vw_line)
		val bottom = view.findViewById<RelativeLayout>(R.id.rl_bottom)
		val tip = view.findViewById<RelativeLayout>(R.id.rl_tip)
		val top = view.findViewById<LinearLayout>(R.id.ll_top)
		val activeTip = view.findViewById<TextView>(R.id.tv_activeTip)
		val dayProfitTip = view.findViewById<TextView>(R.id.tv_dayProfitTip)
		val totalProfitTip = view.findViewById<TextView>(R.id.tv_totalProfitTip)
	}
}
