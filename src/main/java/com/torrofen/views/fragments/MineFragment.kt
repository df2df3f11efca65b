/*
 * Shows the user's account page: profile, level, certification state, score, contract and activity
 * totals, task progress, a banner carousel and a broadcast tip. The data comes from the host
 * MainActivity's view model. onResume asks it to fetch user and basic info, and the LiveData
 * observers set up in onViewCreated and onActivityCreated push the results into loadData and the
 * tip view. loadData switches between the logged-in and logged-out layouts and passes the user to
 * setData, which formats the numeric fields through getSpannable. Clicks on the registered views
 * go through onClick, which opens other screens, logs out, or runs a rewarded ad for tasks.
 */
package com.torrofen.views.fragments

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.App
import com.torrofen.R
import com.torrofen.adapter.BannerAdapter
import com.torrofen.bean.BannerInfo
import com.torrofen.bean.ResponseData
import com.torrofen.bean.UserInfo
import com.torrofen.ext.adjustTvTextSize
import com.torrofen.ext.deleteShared
import com.torrofen.ext.isLogged
import com.torrofen.ext.loadAd
import com.torrofen.ext.loadCircleImage
import com.torrofen.ext.map
import com.torrofen.ext.setAdUserId
import com.torrofen.ext.showLevel
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.ext.toFormatFloat
import com.torrofen.http.HttpHelper
import com.torrofen.http.apiService
import com.torrofen.views.activity.ActActivity
import com.torrofen.views.activity.BindIdActivity
import com.torrofen.views.activity.LoginActivity
import com.torrofen.views.activity.MainActivity
import com.torrofen.views.activity.PayPwdActivity
import com.torrofen.views.activity.RebateActivity
import com.torrofen.views.activity.ShareActivity
import com.torrofen.views.activity.UpdatePwdActivity
import com.zhpan.bannerview.BannerViewPager

/**
 * Acts as the click listener for every tappable view in its own layout, so all click handling is
 * in onClick.
 */
class MineFragment : Fragment(), View.OnClickListener {

    /**
     * The host is cast to MainActivity on first use, so this fragment must only be placed in a
     * MainActivity; any other host throws on the first access.
     */
    private val mainActivity by lazy { activity as MainActivity }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fills the counters with zero placeholders ("0.00", "0", "0.00" and "0/0") before any
        // user data has arrived.
        setData(null)
        // A null user from this LiveData shows the not-logged-in layout; a non-null one fills the
        // profile.
        mainActivity.mainViewModel.userLiveData.observe(viewLifecycleOwner) {
            loadData(it)
        }

        // The top padding equals the status bar height, so the content starts below the status
        // bar.
        view.setPadding(
            resources.getDimensionPixelOffset(R.dimen.dp_15),
            ImmersionBar.getStatusBarHeight(this),
            resources.getDimensionPixelOffset(R.dimen.dp_15),
            0
        )

        requireView().findViewById<TextView>(R.id.tv_version).text = getString(R.string.version, "1.0.664")

        requireView().findViewById<TextView>(R.id.tv_updatePassword).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_logout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.rl_rebate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_myRebate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_pay_setting).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.rl_activity).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_task).setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadBanner()

        mainActivity.mainViewModel.basicLiveData.observe(viewLifecycleOwner) {
            // The tip is hidden when the broadcast is null or empty, and its text falls back to an
            // empty string.
            requireView().findViewById<TextView>(R.id.tv_tips).isVisible = !it?.broadcast.isNullOrEmpty()
            requireView().findViewById<TextView>(R.id.tv_tips).text = it?.broadcast ?: ""
        }
    }

    override fun onResume() {
        super.onResume()

        // These requests are repeated on each resume, so returning from another screen refreshes
        // the page through the observers registered earlier.
        mainActivity.mainViewModel.getUserInfo(mainActivity)
        mainActivity.mainViewModel.getBasicInfo(mainActivity)
    }

    private fun loadBanner() {
        requireView().findViewById<BannerViewPager<BannerInfo>>(R.id.banner).apply {
            setAdapter(BannerAdapter())
            setLifecycleRegistry(lifecycle)
            // Pages with jump_type "2" open sharing, and pages with "1" open ID binding unless the
            // user is already registered. Any other value does nothing.
            setOnPageClickListener { _, position ->
                with(data[position]) {
                    when (jump_type) {
                        "2" -> startActivity(Intent(requireActivity(), ShareActivity::class.java))
                        "1" -> {
                            if (App.userInfo?.is_register == "1") {
                                this@MineFragment.showToast(R.string.has_certification)
                            } else {
                                startActivity(Intent(requireActivity(), BindIdActivity::class.java))
                            }
                        }
                    }
                }
            }
            setIndicatorSliderGap(context.resources.getDimension(R.dimen.dp_8).toInt())
            create()
        }

        // A null response leaves the banner as it was; otherwise its pages are replaced with the
        // returned list.
        apiService.banner(2).map().observe(viewLifecycleOwner) { response ->
            response?.let { requireView().findViewById<BannerViewPager<BannerInfo>>(R.id.banner).refreshData(it) }
        }
    }

    private fun setData(userInfo: UserInfo?) {
        requireView().findViewById<TextView>(R.id.tv_integral).run {
            // The text is set in a posted block so that textView.width, which getSpannable passes
            // to adjustTvTextSize, is read after the view has been laid out rather than while it
            // is still zero.
            post {
                text = getSpannable(this, userInfo?.score_num?.toFormatFloat("0.00") ?: "0.00")
            }
        }

        requireView().findViewById<TextView>(R.id.tv_contract).run {
            post {
                text = getSpannable(this, userInfo?.contracts_total?.toFormatFloat("0") ?: "0")
            }
        }

        requireView().findViewById<TextView>(R.id.tv_activity).run {
            post {
                text = getSpannable(this, userInfo?.activity_val?.toFormatFloat("0.00") ?: "0.00")
            }
        }

        requireView().findViewById<TextView>(R.id.tv_task).run {
            // Shows completed over total tasks; for example, 3 done out of 10 reads "3/10".
            text = "${userInfo?.task_done?.toFormatFloat("0") ?: "0"}/" +
                    (userInfo?.task_total?.toFormatFloat("0") ?: "0")
        }
    }

    private fun loadData(user: UserInfo?) {
        requireView().findViewById<RelativeLayout>(R.id.rl_logged).isVisible = user != null
        // This line and the next copy rl_logged's visibility, so rl_logged must be set first. A
        // null user shows rl_notLogged and hides rl_num.
        requireView().findViewById<RelativeLayout>(R.id.rl_notLogged).isVisible = !requireView().findViewById<RelativeLayout>(R.id.rl_logged).isVisible
        requireView().findViewById<RelativeLayout>(R.id.rl_num).isVisible = requireView().findViewById<RelativeLayout>(R.id.rl_logged).isVisible

        user?.let {
            requireView().findViewById<ImageView>(R.id.iv_level).showLevel(it.level_id)
            requireView().findViewById<ImageView>(R.id.iv_avatar).loadCircleImage(it.avatar, R.mipmap.mine_avatar)
            requireView().findViewById<TextView>(R.id.tv_nickName).text = it.nickname
            requireView().findViewById<TextView>(R.id.tv_no).text = getString(R.string.mine_no, it.user_name)

            requireView().findViewById<TextView>(R.id.tv_levelName).run {
                isVisible = !it.promotes_name.isNullOrEmpty()
            }
            requireView().findViewById<TextView>(R.id.tv_levelName).text = it.promotes_name ?: ""

            // The third format argument is the partner label only when partner_type is "1" or "2";
            // otherwise it is an empty string.
            requireView().findViewById<TextView>(R.id.tv_address).text = getString(
                R.string.mine_partner,
                it.city_name,
                it.area_name,
                if (it.partner_type == "1" || it.partner_type == "2") {
                    getString(R.string.partner)
                } else {
                    ""
                }
            )

            // is_register "1" checks the box; the label is then chosen from the checked state.
            requireView().findViewById<CheckBox>(R.id.cb_register).isChecked = it.is_register == "1"
            requireView().findViewById<CheckBox>(R.id.cb_register).text = if (requireView().findViewById<CheckBox>(R.id.cb_register).isChecked) {
                getString(R.string.already_certified)
            } else {
                getString(R.string.not_certified)
            }

            setData(it)
        }
    }

    /**
     * 获取加粗且小数部分缩小显示的 SpannableStringBuilder
     *
     * @param textView  TextView
     * @param str       数据
     * @return SpannableStringBuilder
     */
    private fun getSpannable(textView: TextView, str: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder(str)
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, str.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // With "12.34", the dot is at index 2. The first span covers "12." (0 to 3) at the full
        // size, and the second covers "34" (3 to 5) at 0.6 of it, so a size of 50 gives 30.
        // Without a dot, such as "7", the whole string uses the full size.
        val start = str.indexOf(".")
        val absoluteSize = textView.adjustTvTextSize(textView.width, str)
        builder.setSpan(
            AbsoluteSizeSpan(absoluteSize.toInt()),
            0,
            if (start != -1) {
                start + 1
            } else {
                str.length
            },
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        if (start != -1) {
            builder.setSpan(
                AbsoluteSizeSpan((absoluteSize * 0.6f).toInt()),
                start + 1,
                str.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
        }
        return builder
    }

    override fun onClick(v: View) {
        // throttleFirst is given the clicked view before the click is dispatched by id.
        lifecycleScope.throttleFirst(v)
        when (v.id) {
            R.id.tv_updatePassword -> updatePwd()
            R.id.tv_logout -> logout()
            // Both the rebate row and the rebate text open the same screen. It is started through
            // the activity with refreshUserInfo as the request code.
            R.id.rl_rebate, R.id.tv_myRebate -> mainActivity.startActivityForResult(Intent(mainActivity, RebateActivity::class.java), mainActivity.refreshUserInfo)
            // Opens the pay password screen only when a user_name is known, passing it as the
            // "phone" extra; otherwise the tap does nothing.
            R.id.tv_pay_setting -> App.userInfo?.user_name?.let {
                startActivity(Intent().apply {
                    putExtra("phone", it)
                    activity?.let { activity -> setClass(activity, PayPwdActivity::class.java) }
                })
            }
            R.id.rl_activity -> startActivity(Intent(requireActivity(), ActActivity::class.java))
            R.id.rl_task -> {
                // The task flow needs ad initialisation. If it has not happened, basic info is
                // requested again and a failure toast is shown instead.
                if (App.isInitAd) {
                    // The first callback gets whether the viewing was valid and the ad id. The
                    // second runs when the ad fails to load and shows a toast.
                    mainActivity.loadAd({ valid, adId ->
                        if (valid) {
                            // On a rewarded viewing, the ad id is what gets sent to tasks.
                            // The user data is refreshed only when the response reports success.
                            apiService.tasks(adId.orEmpty()).observe(mainActivity) { response: ResponseData<Any> ->
                                if (response.success == true) {
                                    mainActivity.refreshUserData()
                                } else {
                                    // Failed responses are handed to the shared HTTP error handler
                                    // rather than reported here.
                                    HttpHelper.error(response)
                                }
                            }
                        }
                    }, { showToast(R.string.task_load_failed) })
                } else {
                    mainActivity.mainViewModel.getBasicInfo(viewLifecycleOwner)
                    showToast(R.string.task_init_failed)
                }
            }
        }
    }

    /**
     * 退出登录
     */
    private fun logout() {
        // The stored token is removed and the ad user id is cleared before the login screen opens,
        // so the next session starts without either.
        deleteShared("token")
        setAdUserId(null)
        activity?.let { activity ->
            activity.startActivity(Intent().apply {
                // The login screen is started in a new task and the host activity is finished
                // afterwards, which takes the main screen out of the back stack.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setClass(activity, LoginActivity::class.java)
            })
        }
        activity?.finish()
    }

    /**
     * 修改登录密码
     */
    private fun updatePwd() {
        // Unlike the pay setting path, this checks login first and shows an error toast when not
        // logged in.
        if (!isLogged()) {
            showToast(R.string.error_logged)
            return
        }
        // The user_name is passed as the "phone" extra; when it is null, nothing is started.
        App.userInfo?.user_name?.let {
            startActivity(Intent().apply {
                putExtra("phone", it)
                activity?.let { activity -> setClass(activity, UpdatePwdActivity::class.java) }
            })
        }
    }
}
