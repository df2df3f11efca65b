/*
 * Runs the login screen: the phone field switches a clear icon and the submit button on edit, and
 * submit checks that both fields are filled before going through the storage-permission gate in
 * the companion dispatcher file. Only once that gate passes does login() call the API. A success
 * carrying an access token saves it under "token", opens MainActivity and finishes this screen.
 * Any other failure goes to HttpHelper.error. The register and forgotten-password actions both
 * open RegisterActivity and differ only in the isRegister flag.
 */
package com.torrofen.views.activity

import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.R
import com.torrofen.ext.saveShared
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.http.HttpHelper
import com.torrofen.http.apiService
import kotlin.system.exitProcess

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).apply {
            fitsSystemWindows(false)
            statusBarDarkFont(true)
            init()
        }
        setContentView(R.layout.activity_login)
        findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.version, "1.0.664")
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Runs after every edit. Submit is enabled only at exactly 11 characters, so 10 leaves
            // it off, 11 turns it on and 12 turns it off again.
            override fun afterTextChanged(s: Editable?) {
                val clear: ImageView = findViewById(R.id.iv_delete)
                clear.visibility =
                    if (s?.toString().isNullOrEmpty()) View.GONE else View.VISIBLE
                val btnSubmit: Button = findViewById(R.id.btn_submit)
                btnSubmit.isEnabled = s != null && s.length == 11
            }

        })
    }

    fun submit(v: View) {
        lifecycleScope.throttleFirst(v)
        // Phone is checked before password, so at most one toast shows. The password field is
        // never checked by the text watcher, so this is the only check that it is filled.
        if (findViewById<EditText>(R.id.et_phone).text.toString().isEmpty()) {
            showToast(this, R.string.input_phone)
            return
        } else if (findViewById<EditText>(R.id.et_password).text.toString().isEmpty()) {
            showToast(this, R.string.input_password)
            return
        }
        // login() is not called directly here: the dispatcher runs it at once if storage is
        // granted, or after the permission dialog returns a grant.
        loginWithPermissionCheck()
    }

    fun login() {
        // Fields are read at call time, because login can run later, after the permission dialog.
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        val password = findViewById<EditText>(R.id.et_password).text.toString()
        // The result is handled only while this activity's lifecycle is active. A success with
        // null data or a null access_token neither navigates nor reports an error.
        apiService.login(phone, password).observe(this, Observer {
            if (it.success == true) {
                it.data?.run {
                    access_token?.run {
                        saveShared("token", this)
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }
                }
            } else HttpHelper.error(it)
        })
    }

    /**
     * Reached from the dispatcher when the grant is refused and no rationale would be shown.
     */
    fun storageNeverAskAgain() {
        showToast(this, R.string.open_storage_first)
    }

    fun untie(v: View) {
        lifecycleScope.throttleFirst(v)
        startActivity(Intent(this, UnbindActivity::class.java))
    }

    fun clear(v: View) {
        findViewById<EditText>(R.id.et_phone).setText("")
    }

    fun register(v: View) {
        lifecycleScope.throttleFirst(v)
        startActivity(Intent().apply {
            putExtra("isRegister", true)
            setClass(this@LoginActivity, RegisterActivity::class.java)
        })
    }

    fun forgetPwd(v: View) {
        lifecycleScope.throttleFirst(v)
        startActivity(Intent().apply {
            putExtra("isRegister", false)
            setClass(this@LoginActivity, RegisterActivity::class.java)
        })
    }

    // Leaving the login screen terminates the whole app process
    override fun onBackPressed() {
        super.onBackPressed()
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Calls the two-argument extension overload, not this method, so it does not recurse; the
        // permissions array is dropped.
        onRequestPermissionsResult(requestCode, grantResults)
    }
}
