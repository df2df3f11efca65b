/*
 * Collects a six-character payment password to confirm buying either a Contract or a PointShop
 * item passed in the launching intent. If both are present, the contract wins. onCreate fills the
 * cost label, then a TextWatcher shows one "*" per typed character and, at six characters, sends
 * the matching purchase request. setPwd opens PayPwdActivity for the logged-in user, and finish is
 * overridden to drop the exit animation.
 */
package com.torrofen.views.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.torrofen.App
import com.torrofen.R
import com.torrofen.bean.Contract
import com.torrofen.bean.PointShop
import com.torrofen.ext.closeKeyboard
import com.torrofen.ext.map
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.http.HttpHelper
import com.torrofen.http.apiService

class PwdDialogActivity : BaseActivity(){

    /**
     * Read once, on first access, and null when the intent has no "contract" extra; null sends the
     * screen to the point-shop branch.
     */
    private val contract by lazy {intent.getParcelableExtra<Contract>("contract")}
    private val point by lazy {intent.getParcelableExtra<PointShop>("pointShop")}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_pwd)
        if(contract!=null){
            // Both branches format the same string resource, with either the contract cost or the
            // point-shop num as its argument.
            val str = getString(R.string.input_pwd_cost, contract?.cost)
            findViewById<TextView>(R.id.tv_cost).text = getSpannable(str)
        }else if(point!=null){
            val str = getString(R.string.input_pwd_cost, point?.num)
            findViewById<TextView>(R.id.tv_cost).text = getSpannable(str)
        }
        val et = findViewById<EditText>(R.id.et_pwd)

        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Only TextView children advance textIndex, so with three characters typed the
                // first three TextViews in ll_pwd show "*" and the rest are cleared.
                val childCount = findViewById<LinearLayout>(R.id.ll_pwd).childCount
                var textIndex = 0
                for (i in 0 until childCount) {
                    val child = findViewById<LinearLayout>(R.id.ll_pwd).getChildAt(i)
                    if (child is TextView) {
                        child.text = if (s.toString().length > textIndex) "*" else ""
                        textIndex++
                    }
                }
                // The purchase starts once the text reaches six characters; the contract request
                // is only sent when the contract id is non-null.
                if (s.toString().length >= 6) {
                    closeKeyboard(this@PwdDialogActivity)
                    if(contract!=null){
                        // Success here means a non-null result from map(); the caller gets
                        // RESULT_OK before the screen finishes, and a null result leaves the
                        // screen open.
                        contract?.id?.let { apiService.contractsBuy(it,s.toString()).map().observe(this@PwdDialogActivity,{
                            if(it!=null){
                                showToast(this@PwdDialogActivity,R.string.buy_success)
                                this@PwdDialogActivity.setResult(RESULT_OK)
                                this@PwdDialogActivity.finish()
                            }
                        }) }
                    }else if(point!=null){
                        // A missing point id is sent as an empty string; on failure
                        // HttpHelper.error receives the response and the screen stays open.
                        apiService.buy(point?.id.orEmpty(),s.toString()).observe(this@PwdDialogActivity,{
                            if(it.success==true){
                                showToast(this@PwdDialogActivity,R.string.buy_success_2)
                                this@PwdDialogActivity.finish()
                            }else{
                                HttpHelper.error(it)
                            }
                        })
                    }
                }
            }

        })
    }

    /**
     * Returns without navigating when there is no cached user info or user_name; throttleFirst is
     * called with the view before that check.
     */
    fun setPwd(v: View) {
        throttleFirst(lifecycleScope, v)
        val phone = App.userInfo?.user_name ?: return
        Intent().run {
            putExtra("phone", phone)
            setClass(this@PwdDialogActivity, PayPwdActivity::class.java)
            startActivity(this)
        }
    }

    /**
     * Applies the sp_12 dimension size to the last two characters only, for example indices 8 to
     * 10 of a ten-character string.
     */
    private fun getSpannable(str: String): SpannableStringBuilder {
        val spannable = SpannableStringBuilder(str)
        spannable.setSpan(
            AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.sp_12)),
            str.length - 2,
            str.length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        return spannable
    }

    override fun finish() {
        super.finish()
        // Passing 0,0 after super.finish removes the default close animation.
        overridePendingTransition(0,0)
    }
}
