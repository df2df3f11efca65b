/*
 * Shows a paged list of the user's activity records and two totals inside a pull-to-refresh
 * layout. Changing the type radio group triggers a refresh. A refresh loads page 1, and load-more
 * asks for currentPage + 1. Each request disables the type buttons until half a second after its
 * response arrives. The response then replaces or appends the list items and updates currentPage
 * from the page number the server reports.
 */
package com.torrofen.views.activity

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.get
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.R
import com.torrofen.adapter.ActivityAdapter
import com.torrofen.ext.toFormatFloat
import com.torrofen.http.HttpHelper
import com.torrofen.http.getApiService
import com.torrofen.utils.SpaceItemDecoration
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ActActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).apply {
            fitsSystemWindows(true)
            statusBarDarkFont(false)
            statusBarColor(R.color.color_FF4700)
            init()
        }
        setContentView(R.layout.activity_act)
        // Switching type goes through autoRefresh, so the refresh listener reloads page 1 with the
        // newly checked type.
        findViewById<RadioGroup>(R.id.rg_type).setOnCheckedChangeListener { _, _ ->
            findViewById<SmartRefreshLayout>(R.id.rl_list).autoRefresh()
        }

        findViewById<SmartRefreshLayout>(R.id.rl_list).setOnRefreshListener {
            findData(1)
        }
        findViewById<SmartRefreshLayout>(R.id.rl_list).setOnLoadMoreListener {
            findData(currentPage + 1)
        }

        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(
            SpaceItemDecoration(
                resources.getDimensionPixelSize(R.dimen.dp_15)
            )
        )
        findViewById<RecyclerView>(R.id.rv_list).adapter = ActivityAdapter(this, null)

        findViewById<SmartRefreshLayout>(R.id.rl_list).autoRefresh()
    }

    /**
     * This holds the last page number reported by the server. A failed or page-less response
     * leaves it unchanged, so the next load-more asks for the same page again.
     */
    var currentPage = 1

    /**
     * This is called with false before each request, so the type cannot be switched while a load
     * is pending.
     */
    fun enableRadioButton(enable: Boolean) {
        for (i in 0 until findViewById<RadioGroup>(R.id.rg_type).childCount) {
            findViewById<RadioGroup>(R.id.rg_type)[i].isEnabled = enable
        }
    }


    private fun findData(page: Int) {
        enableRadioButton(false)

        // The second argument is 1 when rb_basic is checked, otherwise 2.
        getApiService().myActive(
            page,
            if (findViewById<RadioButton>(R.id.rb_basic).isChecked) 1 else 2
        ).observe(this) {
            // The refresh or load-more spinner is stopped before the success check, so it also
            // ends on failed responses.
            if (page == 1) {
                findViewById<SmartRefreshLayout>(R.id.rl_list).finishRefresh()
            } else {
                findViewById<SmartRefreshLayout>(R.id.rl_list).finishLoadMore()
            }
            // Re-enable the type switch shortly after the response arrives
            lifecycleScope.launch {
                delay(500)
                enableRadioButton(true)
            }
            // On failure the list, the totals and currentPage are left as they were.
            if (it.success != true) {
                HttpHelper.error(it)
                return@observe
            }
            it.data?.items?.current_page?.let { current ->
                currentPage = current
            }
            findViewById<TextView>(R.id.tv_addVal).text = getSpannable(
                it.data?.activity_add_val?.toFormatFloat("0.00") ?: "0.00"
            )
            findViewById<TextView>(R.id.tv_val).text = getSpannable(
                it.data?.activity_val?.toFormatFloat("0.00") ?: "0.00"
            )

            it.data?.items?.data?.let { list ->

                (findViewById<RecyclerView>(R.id.rv_list).adapter as ActivityAdapter).apply {
                    if (page == 1) {
                        setList(list)
                    } else {
                        addAll(list)
                    }
                }

                // Load-more stays enabled only if the page returned at least 10 items; for
                // example, a page of 7 items ends paging. If the response has no list, this
                // setting is not touched.
                findViewById<SmartRefreshLayout>(R.id.rl_list).setEnableLoadMore(list.size >= 10)
            }
        }
    }

    /**
     * This enlarges everything after the first dot to sp_18. For example, "12.50" has its dot at
     * index 2, so the span covers indices 3 to 5 ("50"). Text without a dot is returned unstyled.
     */
    fun getSpannable(str: String): SpannableStringBuilder {
        return SpannableStringBuilder(str).also {
            val spanIndex = str.indexOf(".")
            if (spanIndex != -1) {
                it.setSpan(
                    AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.sp_18)),
                    spanIndex + 1,
                    str.length,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
        }
    }
}
