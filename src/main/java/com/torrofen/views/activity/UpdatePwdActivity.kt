/*
 * Changes the password for the phone number passed in the "phone" intent extra, after verifying an
 * SMS code. getCode requests the code and runs the same disable-and-countdown flow on the button,
 * sharing job so that an SMS failure can stop the timer. submit validates in order: phone present,
 * code non-blank, password non-blank, password format, confirmation equal. It then sends
 * changePassword and finishes on success.
 */
package com.torrofen.views.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.R
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.http.HttpHelper
import kotlinx.android.synthetic.main.activity_update_pwd.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UpdatePwdActivity : BaseActivity() {

    /**
     * Read once on first use. It may be null when the extra is absent, and getCode and submit both
     * reject that case before their !! calls.
     */
    private val phone by lazy {
        intent.getStringExtra("phone")
    }

    private var job: Job? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarDarkFont(true)
            .init()
        setContentView(R.layout.activity_update_pwd)

        tv_phone.text = phone
    }

    fun getCode(v: View) {
        if(phone.isNullOrBlank()){
            showToast(R.string.input_phone)
            return
        }

        v.isEnabled=false
        HttpHelper.apiService.sendSms(phone!!,"2").observe(this) {
            if (it?.success == true) {
                showToast(R.string.send_success)
            } else {
                job?.cancel()
                tv_getCode.text = getString(R.string.get_code)
                v.isEnabled=true
                HttpHelper.error(it)
            }
        }
        // 60-second countdown before the code can be requested again
        job = lifecycleScope.launch {
            (59 downTo 0).forEach {
                tv_getCode.text = "${it}s"
                if (it > 0) {
                    delay(1000)
                }
            }
            v.isEnabled=true
            tv_getCode.text = getString(R.string.get_code)
        }
    }
    fun submit(v: View) {
        lifecycleScope.throttleFirst(v)
        if(phone.isNullOrBlank()){
            showToast(R.string.input_phone)
            return
        }
        val code = et_code.text.toString()
        if (code.isBlank()) {
            showToast(R.string.input_code)
            return
        }

        val password = et_pwd.text.toString()
        if (password.isBlank()) {
            showToast(R.string.input_new_password)
            return
        }
        // 6-18 letters and digits, neither all digits nor all letters
        val pattern = "^(?![0-9]+\$)(?![a-zA-Z]+\$)[0-9A-Za-z]{6,18}\$".toRegex()
        if (!pattern.matches(password)) {
            showToast(R.string.input_password_valid)
            return
        }
        val confirmPassword = et_pwd2.text.toString()
        // Compared only after the format check, so the mismatch message is never shown for a
        // password that fails the format.
        if (confirmPassword != password) {
            showToast(R.string.input_password_error)
            return
        }
        HttpHelper.apiService.changePassword(phone!!, password, code).observe(this){
            if(it.success==true){
                showToast(getString(R.string.update_success))
                finish()
            }else{
                HttpHelper.error(it)
            }
        }
    }
}
