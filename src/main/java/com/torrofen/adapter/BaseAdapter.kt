/*
 * Base for RecyclerView adapters that keep their rows in one ArrayList, either the passed list
 * itself or a new empty one. setList replaces every row and redraws the whole list, while addAll
 * appends rows and reports only the inserted range.
 */
package com.torrofen.adapter

import android.app.Activity
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter over an ArrayList that it owns; a null list starts empty.
 */
abstract class BaseAdapter<T, VH : RecyclerView.ViewHolder>(val mActivity: Activity, list: ArrayList<T>?) :
	RecyclerView.Adapter<VH>() {
	val list: ArrayList<T> = list ?: ArrayList()
	val inflater: LayoutInflater = LayoutInflater.from(mActivity)

	override fun getItemCount() = list.size

	fun setList(data: List<T>?) {
		list.clear()
		data?.let { list.addAll(it) }
		notifyDataSetChanged()
	}

	fun addAll(data: List<T>?) {
		if (data.isNullOrEmpty()) return
		// The old size is the first new position: with 3 rows and 2 added, positions 3 and 4 are
		// reported as inserted.
		val start = list.size
		list.addAll(data)
		notifyItemRangeInserted(start, data.size)
	}
}
