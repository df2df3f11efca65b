/*
 * Shows either the user agreement or the privacy policy, switched by two radio buttons, and
 * reports acceptance to the caller. Checking a button runs onCheckedChanged, which shows the
 * matching section, unchecks the other button and restyles both. agree returns RESULT_OK and
 * closes.
 */
package com.torrofen.views.activity

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.R
import com.torrofen.ext.throttleFirst

class ProtocolActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {

    /**
     * Lazy so findViewById runs only after setContentView; its first use in onCreate comes after
     * the layout is set.
     */
    private val rbs by lazy {
        listOf<RadioButton>(findViewById(R.id.rb_user),findViewById(R.id.rb_privacy))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ImmersionBar.with(this).apply {
            fitsSystemWindows(true)
            statusBarDarkFont(true)
            init()
        }

        setContentView(R.layout.activity_protocol)

        rbs.forEach {
            it.setOnCheckedChangeListener(this)
        }
        // Fires onCheckedChanged, so the user agreement is shown on open.
        rbs[0].isChecked = true
    }

    override fun onCheckedChanged(view: CompoundButton, checked: Boolean) {
        // Unchecking the other button also calls back here, and only the newly checked button
        // drives the update.
        if (!checked) return
        findViewById<LinearLayout>(R.id.ll_user).visibility = if(view.id == R.id.rb_user) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.ll_privacy).visibility = if(view.id == R.id.rb_privacy) View.VISIBLE else View.GONE

        rbs.forEach {
            if(it.id != view.id) {
                it.isChecked = false
            }
            it.paint.isFakeBoldText = it.id == view.id
            (it.parent as LinearLayout).getChildAt(1).visibility = if(it.id == view.id) View.VISIBLE else View.INVISIBLE
        }
    }

    //此方法在xml中设置
    @Suppress("UNUSED_PARAMETER")
    fun agree(view: View) {
        lifecycleScope.throttleFirst(view)
        setResult(RESULT_OK)
        finish()
    }



}
