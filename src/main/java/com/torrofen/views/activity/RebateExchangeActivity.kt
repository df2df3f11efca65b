/*
 * Lets the user exchange a typed amount against their score. onCreate styles the status bar,
 * inflates the layout and shows the current score. submit, which takes the tapped view, sends the
 * amount and closes the screen, and the caller learns of completion through RESULT_OK.
 */
package com.torrofen.views.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.App
import com.torrofen.R
import com.torrofen.ext.map
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.http.apiService
import kotlinx.android.synthetic.main.activity_rebate_exchange.*

class RebateExchangeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).apply {
            fitsSystemWindows(true)
            statusBarDarkFont(true)
            statusBarColor(R.color.color_f5f6fa)
            init()
        }
        setContentView(R.layout.activity_rebate_exchange)
        // Falls back to "0" when no user info is loaded or it carries no score value.
        tv_num.text = App.userInfo?.score_num ?: "0"
    }

    fun submit(v: View) {
        lifecycleScope.throttleFirst(v)
        val num = et_num.text.toString()
        // Only blank input is rejected locally; any other text is sent to rebateLog as typed.
        if (num.isBlank()) {
            this@RebateExchangeActivity.showToast(R.string.input_rebate_exchange)
            return
        }
        // Each value the observed result delivers is shown as a toast when non-null, and the
        // activity then reports RESULT_OK and finishes whether or not a message came.
        apiService.rebateLog(num).map().observe(this@RebateExchangeActivity, Observer {
            it?.let {
                this@RebateExchangeActivity.showToast(it)
            }
            this@RebateExchangeActivity.setResult(Activity.RESULT_OK)
            this@RebateExchangeActivity.finish()
        })
    }
}
