/*
 * Shows a contract list filtered by three radio buttons, with pull-to-refresh and paged load-more.
 * Checking a button or resuming the fragment triggers a refresh, and the refresh and load-more
 * listeners call findData with a page number. findData picks an API call from the checked button
 * and observes its result. The result either replaces the list with an unpaged ContractAdapter or
 * fills or extends a ContractIngAdapter, tracking the page in currentPage. The radio buttons are
 * disabled while a request is pending, and their labels show counts from the response.
 */
package com.torrofen.views.fragments

import android.app.Activity
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.R
import com.torrofen.adapter.ContractAdapter
import com.torrofen.adapter.ContractIngAdapter
import com.torrofen.bean.ContractsInfo
import com.torrofen.bean.ContractsIngInfo
import com.torrofen.ext.throttleFirst
import com.torrofen.http.HttpHelper
import com.torrofen.http.apiService
import com.torrofen.utils.SpaceItemDecoration
import com.torrofen.views.activity.MainActivity
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.fragment_heyue.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HeyueFragment : Fragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Cast on first use, so the host activity must be a MainActivity or this access throws.
     */
    val mainActivity by lazy {
        activity as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_heyue, container, false)
    }

    /**
     * onResume refreshes only when this is true and then resets it, so setting it false skips
     * exactly one refresh.
     */
    var refreshData = true
    override fun onResume() {
        super.onResume()
        if (refreshData) {
            rl_list.autoRefresh()
        }
        refreshData = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setPadding(
            resources.getDimensionPixelOffset(R.dimen.dp_15),
            ImmersionBar.getStatusBarHeight(this),
            resources.getDimensionPixelOffset(R.dimen.dp_15),
            0
        )

        //绑定事件
        rbs.forEach {
            // Exclusive selection is done by hand in onCheckedChanged rather than by a RadioGroup.
            it.setOnCheckedChangeListener(this)
        }

        //设置默认选中
        rb_all.isChecked = true

        //初始化适配
        rv_list.layoutManager = LinearLayoutManager(activity)
        rv_list.addItemDecoration(SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.dp_15)))

        // Load-more starts only when the user pulls up, and it is switched on or off per response
        // in findData.
        rl_list.setEnableAutoLoadMore(false)
        rl_list.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // A refresh always asks for the first page.
                findData(1)
            }
        })

        rl_list.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Requests the page after the last one the server reported.
                findData(currentPage + 1)
            }
        })
    }

    /**
     * Looked up in the current view on each access, which must come after the view exists,
     * because requireView throws before then.
     */
    private val rbs
        get() = listOf<RadioButton>(
            requireView().findViewById(R.id.rb_all),
            requireView().findViewById(R.id.rb_ing),
            requireView().findViewById(R.id.rb_end)
        )

    /**
     * Called with false before each request and with true shortly after its response, so the
     * filter cannot be switched mid-request.
     */
    fun enableButton(enable: Boolean) {
        rbs.forEach {
            it.isEnabled = enable
            it.isClickable = enable
        }
    }

    /**
     * Last page loaded in the paged views, written by the response handler and read by load-more.
     */
    var currentPage: Int = 1

    //查找
    private fun findData(page: Int) {
        // The first button calls contracts() with no page, so that view is never paged. The other
        // two pass "0" or "1" with the page.
        val data = if (rb_all.isChecked) {
            apiService.contracts()
        } else if (rb_ing.isChecked) {
            apiService.contracts("0", page)
        } else {
            apiService.contracts("1", page)
        }
        enableButton(false)
        data.observe(viewLifecycleOwner, Observer {
            // Page 1 came from a refresh and later pages from load-more, so the matching indicator
            // must be finished.
            if (page == 1) {
                rl_list.finishRefresh()
            } else {
                rl_list.finishLoadMore()
            }
            // Runs in the view lifecycle scope, so the 500 ms re-enable is dropped if the view is
            // destroyed first.
            viewLifecycleOwner.lifecycleScope.launch {
                delay(500)
                enableButton(true)
            }
            if (it.success == true) {
                it.data?.let { a ->
                    if (a is ContractsInfo) {
                        // ContractsInfo is one unpaged list: the page resets, the adapter is
                        // replaced and load-more is turned off.
                        currentPage = 1
                        updateCount(a.count)
                        // Item clicks pass the view to throttleFirst, then hand the contract to
                        // mainActivity.buyContract.
                        rv_list.adapter = ContractAdapter(activity as Activity, a.list) { v, contract ->
                            lifecycleScope.throttleFirst(v)
                            mainActivity.buyContract(contract)
                        }
                        rl_list.setEnableLoadMore(false)
                    } else if (a is ContractsIngInfo) {
                        // If the server gives no current_page, the previous page number is kept.
                        a.list?.current_page?.let { p ->
                            currentPage = p
                        }
                        updateCount(a.count)
                        // Page 1 replaces the list in an existing adapter and later pages append
                        // to it. Any other adapter is swapped for a new ContractIngAdapter
                        // whatever the page.
                        if (rv_list.adapter is ContractIngAdapter && page == 1) {
                            (rv_list.adapter as ContractIngAdapter).setList(a.list?.data)
                        } else {
                            if (rv_list.adapter is ContractIngAdapter) {
                                (rv_list.adapter as ContractIngAdapter).addAll(a.list?.data)
                            } else {
                                rv_list.adapter = ContractIngAdapter(activity as Activity, a.list?.data)
                            }
                        }
                        // A page of 10 or more items keeps load-more on, while 7 items or null
                        // data turns it off.
                        a.list?.data?.let { b ->
                            rl_list.setEnableLoadMore(b.size >= 10)
                        } ?: run {
                            rl_list.setEnableLoadMore(false)
                        }
                    } else Unit
                }
            } else {
                HttpHelper.error(it)
            }
        })
    }

    /**
     * Expects exactly two counts, [0] for rb_ing and [1] for rb_end, and leaves the labels alone
     * otherwise.
     */
    fun updateCount(ls: List<Int>?) {
        if (ls == null) return
        if (ls.size != 2) return
        rb_ing.text = getSpannable(getString(R.string.ing), ls[0])
        rb_end.text = getSpannable(getString(R.string.end), ls[1])
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Unchecking the other buttons below fires this again with false, and this return ignores
        // those calls.
        if (!isChecked)
            return
        rbs.forEach {
            if (it.id != buttonView.id) {
                it.isChecked = false
            }
            it.paint.isFakeBoldText = it.id == buttonView.id
            val lay = it.parent as LinearLayout
            // Assumes each button sits in a LinearLayout whose second child is its indicator,
            // shown only for the selected one.
            lay.getChildAt(1).visibility = if (it.id == buttonView.id) View.VISIBLE else View.INVISIBLE
        }

        // Reloads page 1 for the newly selected filter.
        rl_list.autoRefresh()
    }

    private fun getSpannable(
        str: String,
        num: Int
    ): SpannableStringBuilder {
        // A label "abc" with 12 gives "abc (12)", and the span then covers indices 3 to 8, which
        // is " (12)", at the sp_11 size.
        val str2 = "$str ($num)"
        val builder = SpannableStringBuilder(str2)
        builder.setSpan(
            AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.sp_11)),
            str.length,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        return builder
    }

}
