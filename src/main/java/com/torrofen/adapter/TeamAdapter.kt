/*
 * Shows a list of Invitee records as item_team rows in a RecyclerView. onCreateViewHolder inflates
 * a row and wraps it in HoldView, which looks up its views once. onBindViewHolder then fills those
 * views from list[position] each time a row is shown. The four numeric values go through setText,
 * which formats them and later fits their text size to the view's width. The call icon dials the
 * invitee's mobile through the activity.
 */
package com.torrofen.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.torrofen.R
import com.torrofen.bean.Invitee
import com.torrofen.ext.adjustTvTextSize
import com.torrofen.ext.callPhone
import com.torrofen.ext.loadCircleImage
import com.torrofen.ext.showLevel
import com.torrofen.ext.toFormatFloat

class TeamAdapter(mActivity: Activity, list: ArrayList<Invitee>?) :
    BaseAdapter<Invitee, TeamAdapter.HoldView>(mActivity, list) {

    override fun onBindViewHolder(holder: HoldView, position: Int) {
        // Holders are reused, so every view is set again here, including hiding an empty level
        // name and replacing the call listener.
        val item = list[position]
        holder.tv_time.text = item.created_at
        holder.iv_avatar.loadCircleImage(item.avatar, R.mipmap.mine_avatar)

        holder.tv_nickName.text = item.nickname
        setText(holder.tv_userActivity, item.activity_val)
        setText(holder.tv_userExp, item.base_activity_val)
        setText(holder.tv_userAreaActive, item.min_area_active_val)
        setText(holder.tv_userValidActive, item.valid_expertise_user_val)
        holder.iv_level.showLevel(item.level_id)
        holder.tv_levelName.text = item.promotes_name
        holder.tv_levelName.isVisible = !item.promotes_name.isNullOrEmpty()

        // Copied to a local val so the null check still holds inside the click lambda. Without a
        // mobile the listener is cleared, so a reused row cannot dial a previous invitee.
        val mobile = item.mobile
        if (mobile != null) {
            holder.iv_call.setOnClickListener {
                mActivity.callPhone(mobile)
            }
        } else {
            holder.iv_call.setOnClickListener(null)
        }
    }

    // Shows the value formatted as a number ("0" if missing) and shrinks the text to fit once laid out
    private fun setText(tv: TextView, value: String?) {
        val s = value?.toFormatFloat("0") ?: "0"
        tv.text = s
        // The resize runs later through post, so tv.width is read after pending layout rather than
        // while a newly bound view may still be 0 wide.
        tv.post {
            adjustTvTextSize(tv, tv.width, s)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HoldView {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val v = inflater.inflate(R.layout.item_team, parent, false)
        return HoldView(v)
    }

    inner class HoldView(view: View) : RecyclerView.ViewHolder(view) {
        val tv_time = view.findViewById<TextView>(R.id.tv_time)

        val iv_avatar = view.findViewById<ImageView>(R.id.iv_avatar)
        val tv_nickName = view.findViewById<TextView>(R.id.tv_nickName)
        val tv_userActivity = view.findViewById<TextView>(R.id.tv_userActivity)
        val tv_userExp = view.findViewById<TextView>(R.id.tv_userExp)
        val tv_userAreaActive = view.findViewById<TextView>(R.id.tv_userAreaActive)
        val tv_userValidActive = view.findViewById<TextView>(R.id.tv_userValidActive)

        val iv_level = view.findViewById<ImageView>(R.id.iv_level)
        val tv_levelName = view.findViewById<TextView>(R.id.tv_levelName)

        val iv_call = view.findViewById<ImageView>(R.id.iv_call)
    }
}
