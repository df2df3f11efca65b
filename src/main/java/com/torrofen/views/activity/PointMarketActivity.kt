/*
 * Shows points-shop items from the API in two fixed slots and, on buy, opens PwdDialogActivity
 * with the selected item. The item with status "1" fills the first slot and becomes the one that
 * can be bought. The status "0" item fills the second slot for display only, and any other status
 * is ignored.
 */
package com.torrofen.views.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.R
import com.torrofen.bean.PointShop
import com.torrofen.ext.map
import com.torrofen.ext.throttleFirst
import com.torrofen.http.getApiService
import kotlinx.android.synthetic.main.activity_point_market.*

class PointMarketActivity : BaseActivity() {

    //选中的积分商品
    private var point: PointShop? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_point_market)

        ImmersionBar.with(this).apply {
            fitsSystemWindows(true)
            statusBarDarkFont(true)
            init()
        }

        //积分商城
        getApiService().pointShop().map().observe(this, Observer {
            it?.forEach {item->
                when(item.status) {
                    "1" -> {
                        tv_1.text = "${item.title} +${item.`val`}"
                        tv_desc_1.text = item.desc
                        fl_1.visibility = View.VISIBLE
                        // If several items have status "1", the last one in the list stays
                        // selected.
                        point = item
                    }
                    "0" -> {
                        tv_2.text = item.title.toString()
                        tv_desc_2.text = item.desc
                        fl_2.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    //此方法在xml中设置
    @Suppress("UNUSED_PARAMETER")
    fun toBuy(v: View) {
        lifecycleScope.throttleFirst(v)
        // Does nothing until the API has delivered a status "1" item; the item travels as the
        // "pointShop" extra.
        point?.also {
            Intent().apply {
                putExtra("pointShop", it)
                setClass(this@PointMarketActivity, PwdDialogActivity::class.java)
            }.also { startActivity(it) }
        }
    }

}
