/*
 * Lets the user set a new payment password for the phone number passed in the "phone" extra.
 * getCode requests an SMS code and runs a countdown on the code button, and submit checks the code
 * and the repeated password before sending the change. Both handlers are bound from the layout and
 * observe LiveData results tied to this activity. The countdown job is kept in a field so that a
 * failed SMS response can cancel it and restore the button.
 */
package com.torrofen.views.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.R
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.http.HttpHelper
import kotlinx.android.synthetic.main.activity_pay_pwd.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PayPwdActivity : BaseActivity() {

    private val phone by lazy { intent.getStringExtra("phone") }

    private var job: Job? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ImmersionBar.with(this).apply {
            fitsSystemWindows(true)
            statusBarDarkFont(true)
            init()
        }

        setContentView(R.layout.activity_pay_pwd)

        tv_phone.text = phone
    }

    //此方法在xml中设置
    @Suppress("UNUSED_PARAMETER")
    fun getCode(v: View) {
        // Copied to a local so the null-or-blank check smart-casts it for sendSms, which the lazy
        // property cannot do.
        val phone = phone
        if (phone.isNullOrBlank()) {
            showToast(R.string.input_phone)
            return
        }
        // Disabled before the request so repeat taps send nothing more; it is enabled again when
        // the countdown ends or the request fails.
        v.isEnabled = false

        HttpHelper.apiService.sendSms(phone, "2").observe(this, Observer {
            if (it?.success == true) {
                showToast(R.string.send_success)
            } else {
                // Stops the countdown so it cannot later overwrite the restored label.
                job?.cancel()
                tv_getCode.text = getString(R.string.get_code)
                v.isEnabled = true
                HttpHelper.error(it)
            }
        })

        // Runs alongside the request. Labels go from 59s down to 0s with a 1s delay after each
        // label except the last, so about 59 seconds in all; lifecycleScope cancels it when the
        // activity is destroyed.
        job = lifecycleScope.launch {
            for (i in 59 downTo 0) {
                tv_getCode.text = "${i}s"
                if (i > 0) {
                    delay(1000)
                }
            }
            v.isEnabled = true
            tv_getCode.text = getString(R.string.get_code)
        }
    }

    //此方法在xml中设置
    @Suppress("UNUSED_PARAMETER")
    fun submit(v: View) {
        lifecycleScope.throttleFirst(v)

        val code = et_code.text.toString()
        if (code.isBlank()) {
            showToast(R.string.input_code)
            return
        }

        val password = et_password.text.toString()
        if (password.isBlank()) {
            showToast(R.string.input_new_password)
            return
        }

        val confirmPassword = et_password2.text.toString()
        if (confirmPassword != password) {
            showToast(R.string.input_password_error)
            return
        }

        HttpHelper.apiService.changePayPassword(phone!!, password, code).observe(this, Observer {
            if (it.success == true) {
                showToast(R.string.set_success)
                finish()
            } else {
                HttpHelper.error(it)
            }
        })
    }

}
