/*
 * Serves two flows on one screen, chosen by the "isRegister" intent extra: new-account sign-up and
 * password reset. onCreate sets the texts and hides the invitation and agreement rows for reset.
 * getCode requests an SMS code and runs a button countdown held in job. submit validates the
 * fields in order, then either goes through the storage-permission dispatcher, which calls back
 * into checkPermissionUUID to register, or calls changePassword directly. The protocol screen,
 * started for a result, ticks the agreement box when it returns RESULT_OK.
 */
package com.torrofen.views.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.R
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.http.HttpHelper
import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RegisterActivity : BaseActivity() {
    private var job: Job? = null
    /**
     * Lazy, so the intent is read on first use; an absent extra means password-reset mode.
     */
    private val isRegister by lazy { intent.getBooleanExtra("isRegister", false) }
    /**
     * Request code for the protocol screen, matched again in onActivityResult.
     */
    private val reqProtocol = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).apply {
            fitsSystemWindows(true)
            statusBarDarkFont(true)
            init()
        }
        setContentView(R.layout.activity_register)
        tv_title.text = getString(if (isRegister) R.string.register_account else R.string.forgot_pwd)
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Shows the clear button only while the phone field has text; clear empties the
                // field, which hides the button again through this listener.
                if(s.isNullOrEmpty()){
                    iv_delete.visibility = View.GONE
                }else{
                    iv_delete.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // These rows exist only in sign-up, and submit checks the invitation and agreement fields
        // only when isRegister is set.
        ll_invitation.visibility = if (isRegister) View.VISIBLE else View.GONE
        vw_invitation.visibility = if (isRegister) View.VISIBLE else View.GONE
        rl_agree.visibility = if (isRegister) View.VISIBLE else View.GONE
        tv_submit.text = getString(if (isRegister) R.string.sign_up_now else R.string.confirm_changes)
    }

    fun protocol(v: View) {
        lifecycleScope.throttleFirst(v)
        startActivityForResult(Intent(this@RegisterActivity, ProtocolActivity::class.java), reqProtocol)
    }


    /*
     * 获取验证码
     * */
    fun getCode(v: View) {
        val phone = et_phone.text.toString()
        if (phone.isBlank()) {
            this.showToast(R.string.input_phone)
        } else {
            // Disabled before the request so repeat taps do not send again; it is re-enabled when
            // the countdown ends or the send fails.
            v.isEnabled = false
            // Reset mode passes "2" as an extra argument, while sign-up uses the one-argument
            // call.
            val request =
                if (isRegister) HttpHelper.apiService.sendSms(phone) else HttpHelper.apiService.sendSms(phone, "2")
            request.observe(this, Observer {
                if (it.success == true) {
                    this.showToast(R.string.send_success)
                } else {
                    // On failure the countdown is stopped and the button restored at once instead
                    // of waiting out the timer.
                    job?.cancel()
                    tv_getCode.text = getString(R.string.get_code)
                    v.isEnabled = true
                    HttpHelper.error(it)
                }
            })
            // 60-second countdown on the code button
            job = lifecycleScope.launch {
                // The countdown starts without waiting for the response. It shows 59s down to 0s
                // with 59 one-second waits and none after 0s, so the button stays off about 59
                // seconds before its label is restored.
                for (s in 59 downTo 0) {
                    tv_getCode.text = "${s}s"
                    if (s > 0) {
                        delay(1000)
                    }
                }
                v.isEnabled = true
                tv_getCode.text = getString(R.string.get_code)
            }
        }
    }

    /*
     * 注册
     * */
    fun submit(v: View) {
        lifecycleScope.throttleFirst(v)
        val phone = et_phone.text.toString()
        if (phone.isBlank()) {
            this@RegisterActivity.showToast(R.string.input_phone)
        } else {
            val code = et_code.text.toString()
            if (code.isBlank()) {
                this@RegisterActivity.showToast(R.string.input_code)
            } else {
                val password = et_password.text.toString()
                if (password.isBlank()) {
                    this@RegisterActivity.showToast(R.string.input_password)
                } else {
                    // The password must be 6 to 18 ASCII letters or digits and must be neither all
                    // digits nor all letters: "abc123" passes, "123456" and "abcdef" fail, and
                    // "ab1" is too short.
                    val regex =
                        "^(?![0-9]+\$)(?![a-zA-Z]+\$)[0-9A-Za-z]{6,18}\$"
                    val matches = Regex(regex).matches(password)
                    if (!matches) {
                        this@RegisterActivity.showToast(R.string.input_password_valid)
                        return
                    }else{
                        val confirmPassword = et_password2.text.toString()
                        // The confirmation is compared only after the format check has passed.
                        if(confirmPassword != password){
                            showToast(R.string.input_password_error)
                            return
                        }
                    }
                    // Sign-up adds two checks: a non-blank invitation code and a ticked agreement
                    // box.
                    if (isRegister) {
                        val invitation = et_invitation.text.toString()
                        if (invitation.isBlank()) {
                            this@RegisterActivity.showToast(R.string.input_invitation_code)
                            return
                        }
                        val agree = cb_agree.isChecked
                        if (!agree) {
                            val tip = getString(R.string.input_register_tip)
                            this@RegisterActivity.showToast(tip)
                            return
                        }
                    }
                    if (isRegister) {
                        // Registration goes through the permission check; checkPermissionUUID
                        // sends the request only once storage permission is granted, either
                        // already or after the prompt.
                        checkPermissionUUIDWithPermissionCheck()
                    } else {
                        // Reset sends phone, new password and SMS code; success toasts
                        // update_success and finishes, and failure is passed to HttpHelper.error.
                        HttpHelper.apiService.changePassword(phone, password, code)
                            .observe(this@RegisterActivity, Observer {
                                if (it.success == true && isRegister) {
                                    this@RegisterActivity.showToast(getString(R.string.register_success))
                                    this@RegisterActivity.finish()
                                } else if(it.success == true){
                                    this@RegisterActivity.showToast(getString(R.string.update_success))
                                    this@RegisterActivity.finish()
                                }else {
                                    HttpHelper.error(it)
                                }
                            })
                    }

                }
            }
        }
    }

    /**
     * Reads every field afresh rather than taking values from submit, because it may run later
     * from the permission-result callback; it expects submit's validation to have passed first.
     */
    fun checkPermissionUUID() {
        val phone = et_phone.text.toString()
        val code = et_code.text.toString()
        val password = et_password.text.toString()
        val invitation = et_invitation.text.toString()
        HttpHelper.apiService.register(phone, password, code, invitation)
            .observe(this@RegisterActivity, Observer {
                if (it.success == true && isRegister) {
                    this@RegisterActivity.showToast(getString(R.string.register_success))
                    this@RegisterActivity.finish()
                } else if (it.success == true) {
                    this@RegisterActivity.showToast(getString(R.string.update_success))
                    this@RegisterActivity.finish()
                } else {
                    HttpHelper.error(it)
                }
            })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Forwards to the dispatcher's two-argument extension, which acts only on its own request
        // code.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Called by the dispatcher when storage was denied and the system will no longer show a
     * rationale.
     */
    fun storageNeverAskAgain() {
        this@RegisterActivity.showToast(R.string.open_storage_first)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results leave the agreement box unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            reqProtocol -> cb_agree.isChecked = true
        }

    }

    fun clear(v: View){
        et_phone.setText("")
    }
}
