/*
 * Shows the user's rebate balance and a paged rebate log, and lets the user exchange rebates or
 * watch an ad to earn them. The balance label starts from the cached App.userInfo and is then kept
 * current by MainViewModel.userLiveData. SmartRefreshLayout drives the list: pull-to-refresh loads
 * page 1 through findData, load-more asks for currentPage + 1, and findData stores the page number
 * the server reports. After an exchange or a successful ad task, refresh reloads user info, sets
 * this screen's result to OK and starts the list refresh again.
 */
package com.torrofen.views.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.App
import com.torrofen.R
import com.torrofen.adapter.RebateAdapter
import com.torrofen.ext.loadAd
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.ext.toFormatFloat
import com.torrofen.http.HttpHelper
import com.torrofen.http.apiService
import com.torrofen.utils.SpaceItemDecoration
import com.torrofen.viewModel.MainViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class RebateActivity : BaseActivity() {

    /**
     * Last page number confirmed by the server; load-more requests the page after it.
     */
    private var currentPage = 1
    /**
     * Scoped to this activity through ViewModelProvider(this) and created on first use.
     */
    val mainViewModel: MainViewModel by lazy { ViewModelProvider(this).get(MainViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).run {
            fitsSystemWindows(true)
            statusBarDarkFont(true)
            statusBarColor(R.color.color_f5f6fa)
            init()
        }
        setContentView(R.layout.activity_rebate)

        findViewById<TextView>(R.id.tv_rebate).text = App.userInfo?.score_num?.toFormatFloat("0.00") ?: "0.00"
        mainViewModel.userLiveData.observe(this, {
            findViewById<TextView>(R.id.tv_rebate).text = it.score_num?.toFormatFloat("0.00") ?: "0.00"
        })
        findViewById<SmartRefreshLayout>(R.id.rl_list).setOnRefreshListener {
            findData(1)
        }
        findViewById<SmartRefreshLayout>(R.id.rl_list).setOnLoadMoreListener {
            findData(currentPage +1)
        }
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.dp_15)))
        findViewById<RecyclerView>(R.id.rv_list).adapter = RebateAdapter(this,null)

        // Called after the listeners are set, so this programmatic refresh runs the refresh
        // listener and fetches page 1 when the screen opens.
        findViewById<SmartRefreshLayout>(R.id.rl_list).autoRefresh()
    }

    fun toExchange(v: View) {
        throttleFirst(lifecycleScope, v)
        // Request code 1 is matched in onActivityResult, and only a RESULT_OK return there
        // triggers refresh.
        startActivityForResult(Intent(this, RebateExchangeActivity::class.java), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode==1&&resultCode==RESULT_OK){
            refresh()
        }
    }

    fun toAd(v: View) {
        throttleFirst(lifecycleScope, v)
        // When ads are not initialized, basic info is requested again and a toast is shown instead
        // of loading the ad.
        if(App.isInitAd){
            loadAd(this,{valid,adId->
                if(valid){
                    // The task is reported only for a valid ad, with a null adId sent as an empty
                    // string.
                    apiService.tasks(adId.orEmpty()).observe(this@RebateActivity,{
                        if(it.success==true){
                            refresh()
                        }else{
                            HttpHelper.error(it)
                        }
                    })
                }
            },{
                showToast(this@RebateActivity,R.string.task_load_failed)
            })
        }else{
            mainViewModel.getBasicInfo(this)
            showToast(this,R.string.task_init_failed)
        }
    }

    private fun refresh(){
        mainViewModel.getUserInfo(this)
        // RESULT_OK tells a caller that started this screen for a result that the balance may have
        // changed.
        setResult(RESULT_OK)
        findViewById<SmartRefreshLayout>(R.id.rl_list).autoRefresh()
    }

    private fun findData(pageIndex: Int) {
        apiService.rebateLog(pageIndex).observe(this, {
            // The refresh or load-more indicator is closed before the success check, so it stops
            // even when the request fails.
            if(pageIndex==1)findViewById<SmartRefreshLayout>(R.id.rl_list).finishRefresh()
            else findViewById<SmartRefreshLayout>(R.id.rl_list).finishLoadMore()
            if (it.success == true) {
                it.data?.point_list?.current_page?.let {
                    currentPage = it
                }
                findViewById<TextView>(R.id.tv_pointNum).text = it.data?.point_num?.toFormatFloat("0.00") ?: "0.00"
                it.data?.point_list?.data?.let {
                    // Page 1 replaces the adapter contents and later pages append to them; the
                    // cast relies on the RebateAdapter set in onCreate.
                    if(pageIndex==1) findViewById<RecyclerView>(R.id.rv_list).adapter.apply { (this as RebateAdapter).setList(it) }
                    else findViewById<RecyclerView>(R.id.rv_list).adapter.apply { (this as RebateAdapter).addAll(it) }
                    // A page with fewer than ten items, for example seven on page 2, is treated as
                    // the last one and disables load-more.
                    findViewById<SmartRefreshLayout>(R.id.rl_list).setEnableLoadMore(it.size >= 10)
                }
            } else {
                HttpHelper.error(it)
            }
        })
    }
}
