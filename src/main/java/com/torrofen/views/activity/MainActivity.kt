/*
 * Hosts four tab fragments in one container and handles the click entry points used from their
 * views. All four tabs are added hidden at start. The radio group listener then shows one tab and
 * caps the others at STARTED, so only the visible tab is resumed. Click handlers open other
 * activities. Those started for a result report back through onActivityResult, which reloads user
 * data through mainViewModel. Startup also asks for runtime permissions through the extensions in
 * MainActivityPermissionsDispatcher, and their answer comes back through
 * onRequestPermissionsResult.
 */
package com.torrofen.views.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.App
import com.torrofen.R
import com.torrofen.bean.Contract
import com.torrofen.bean.TeamInfo
import com.torrofen.ext.isLogged
import com.torrofen.ext.map
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.http.apiService
import com.torrofen.viewModel.MainViewModel
import com.torrofen.views.fragments.HeyueFragment
import com.torrofen.views.fragments.HomeFragment
import com.torrofen.views.fragments.MineFragment
import com.torrofen.views.fragments.ShopFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(), RadioGroup.OnCheckedChangeListener {
    // Each fragment is built on first access; initFragment touches all four, so all of them exist
    // once onCreate has run.
    private val homeFragment by lazy { HomeFragment() }
    private val heyueFragment by lazy { HeyueFragment() }
    private val mineFragment by lazy { MineFragment() }
    private val shopFragment by lazy { ShopFragment() }
    // Obtained through ViewModelProvider with this activity as owner, so the same instance is
    // returned until the activity finishes.
    val mainViewModel by lazy { ViewModelProvider(this).get(MainViewModel::class.java) }

    // Request codes passed to startActivityForResult and matched in onActivityResult. buyContract
    // has the same value as REQUEST_ADPERMISSIONS, but the two never meet because permission
    // answers arrive through onRequestPermissionsResult instead.
    val refreshUserInfo = 1//刷新用户信息请求码
    val buyContract = 2//购买合约请求码

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).fitsSystemWindows(false).statusBarDarkFont(true).init()
        setContentView(R.layout.activity_main)

        initFragment()

        // The listener is set before rb_home is checked so that checking it runs onCheckedChanged
        // and shows the home tab; in the other order no tab would be visible at start.
        rg_navigation.setOnCheckedChangeListener(this)
        rb_home.isChecked = true

        refreshUserData()

        adPermissionsWithPermissionCheck()
    }


    // Runs only once every permission in the dispatcher's list is held or has just been granted.
    fun adPermissions() {

    }


    /**
     * 初始化Fragment
     */
    private fun initFragment() {
        // Adds every tab hidden and capped at STARTED in one transaction; the show transaction
        // from onCheckedChanged is committed after this one, so it finds the fragments already
        // added.
        supportFragmentManager.beginTransaction()
            .add(R.id.fl_content, homeFragment).hide(homeFragment)
            .setMaxLifecycle(homeFragment, Lifecycle.State.STARTED)
            .add(R.id.fl_content, shopFragment).hide(shopFragment)
            .setMaxLifecycle(shopFragment, Lifecycle.State.STARTED)
            .add(R.id.fl_content, heyueFragment).hide(heyueFragment)
            .setMaxLifecycle(heyueFragment, Lifecycle.State.STARTED)
            .add(R.id.fl_content, mineFragment).hide(mineFragment)
            .setMaxLifecycle(mineFragment, Lifecycle.State.STARTED)
            .commitAllowingStateLoss()


    }

    override fun onCheckedChanged(radioGroup: RadioGroup, id: Int) {
        // Hides every fragment the manager holds and drops it back to STARTED, one transaction
        // each, so the tab shown before is paused.
        for (fragment in supportFragmentManager.fragments) {
            supportFragmentManager.beginTransaction()
                .setMaxLifecycle(fragment, Lifecycle.State.STARTED).hide(fragment)
                .commitAllowingStateLoss()
        }
        // Any id other than the three listed selects mineFragment.
        val currentFragment: Fragment = when (id) {
            R.id.rb_shop -> {
                shopFragment
            }
            R.id.rb_heyue -> {
                heyueFragment
            }
            R.id.rb_home -> {
                homeFragment
            }
            else -> {
                mineFragment
            }
        }
        // Only the chosen fragment is raised to RESUMED, so only the visible tab receives
        // onResume.
        supportFragmentManager.beginTransaction().show(currentFragment)
            .setMaxLifecycle(currentFragment, Lifecycle.State.RESUMED)
            .commitAllowingStateLoss()
    }

    fun toContract(v: View) {
        lifecycleScope.throttleFirst(v)
        // Checking the radio button, rather than swapping fragments here, reuses onCheckedChanged
        // to do the switch.
        rb_heyue.isChecked = true
    }

    fun toLogin(v: View) {
        lifecycleScope.throttleFirst(v)
        startActivityForResult(Intent(this, LoginActivity::class.java), refreshUserInfo)
    }


    fun toTeam(v: View) {
        lifecycleScope.throttleFirst(v)
        // The LiveData is observed with this activity as owner; TeamActivity opens only when a
        // non-null TeamInfo is emitted.
        apiService.teamInfo().map().observe(this, Observer<TeamInfo> {
            it?.let {
                Intent().run {
                    putExtra("data", it)
                    setClass(this@MainActivity, TeamActivity::class.java)
                    startActivity(this)
                }
            }
        })

    }


    fun toBindId(v: View) {
        lifecycleScope.throttleFirst(v)
        // Needs a login; a user whose is_register is the string "1" gets a toast and is not sent
        // to binding.
        if (isLogged()) {
            if (App.userInfo?.is_register == "1") {
                showToast(R.string.has_certification)
                return
            }
            startActivityForResult(Intent(this, BindIdActivity::class.java), refreshUserInfo)
        } else {
            showToast(R.string.error_logged)
        }
    }

    fun toEdit(v: View) {
        lifecycleScope.throttleFirst(v)
        // Login is judged here by App.userInfo being non-null, and that same object is passed as
        // the extra.
        if (App.userInfo != null) {
            Intent(this, EditActivity::class.java).run {
                putExtra("data", App.userInfo)
                startActivityForResult(this, refreshUserInfo)
            }
        } else {
            showToast(R.string.error_logged)
        }
    }

    fun toPointMarket(v: View) {
        lifecycleScope.throttleFirst(v)
        startActivity(Intent(this@MainActivity, PointMarketActivity::class.java))
    }


    fun toShare(v: View) {
        lifecycleScope.throttleFirst(v)
        startActivity(Intent(this@MainActivity, ApplyPartnerActivity::class.java))
    }

    fun toMark(v: View) {
        lifecycleScope.throttleFirst(v)
        showToast(R.string.mark_tips)

    }

    fun toNewer(v: View){
        lifecycleScope.throttleFirst(v)
        // Nothing happens while homeFragment has no novice_guide_url.
        homeFragment.novice_guide_url?.let {
            Intent().run {
                putExtra("url", it)
                setClass(this@MainActivity, Html5Activity::class.java)
                startActivity(this)
            }
        }


    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both request codes reload user data on success. On any other result only a contract
        // purchase resets heyueFragment with refreshData = false.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                refreshUserInfo -> {
                    refreshUserData()
                }
                buyContract -> {
                    refreshUserData()
                }
            }
        } else {
            when (requestCode) {
                buyContract -> heyueFragment.refreshData = false
            }
        }

    }

    fun refreshUserData() {
        // Called at start and after either request code returns RESULT_OK.
        mainViewModel.getUserInfo(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Forwards to the two-argument extension of the same name; the different parameter list
        // keeps this call from recursing into itself.
        onRequestPermissionsResult(requestCode, grantResults)

    }

    fun buyContract(c: Contract) {
        // Opens the password dialog with the contract; its result is handled under buyContract in
        // onActivityResult.
        Intent(this, PwdDialogActivity::class.java).run {
            putExtra("contract", c)
            startActivityForResult(this, buyContract)
        }

    }

    override fun onBackPressed() {
        // Back sends the user to the home screen instead of finishing, so this activity stays in
        // its task.
        Intent().run {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_HOME)
            startActivity(this)
        }
    }


}
