/*
 * Unbinds a phone number from the account. The user enters the phone number and an SMS code.
 * getCode requests the code, and submit sends both to the unbind endpoint. getCode disables its
 * view and starts a countdown coroutine held in job. The SMS response then either leaves the
 * countdown running or cancels it and restores the button. submit checks that both fields are
 * non-blank before calling the server, and closes the screen on success.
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
import com.torrofen.http.apiService
import kotlinx.android.synthetic.main.activity_unbind.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UnbindActivity : BaseActivity() {

    /**
     * Countdown started by getCode. It is kept so that a failed SMS request can cancel it before
     * it re-enables the button.
     */
    private var job: Job? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarDarkFont(true)
            .init()
        setContentView(R.layout.activity_unbind)
    }

    fun submit(v: View) {
        lifecycleScope.throttleFirst(v)
        val phone = et_phone.text.toString()
        if (phone.isBlank()) {
            showToast(R.string.input_phone)
            return
        }
        val code = et_code.text.toString()
        if (code.isBlank()) {
            showToast(R.string.input_code)
            return
        }
        // The response is observed with this activity as lifecycle owner. Only success == true
        // counts as success, so a null flag is treated as an error.
        apiService.unbind(phone, code).observe(this) {
            if (it.success == true) {
                showToast(getString(R.string.unbind_success))
                finish()
            } else {
                HttpHelper.error(it)
            }
        }
    }

    fun getCode(v: View) {
        val phone = et_phone.text.toString()
        if (phone.isBlank()) {
            showToast(R.string.input_phone)
            return
        }
        v.isEnabled=false
        HttpHelper.apiService.sendSms(phone,"2").observe(this) {
            if (it.success == true) {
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
}
