/*
 * Home screen that shows the user's region and registration marker, a broadcast tip bar and a
 * clickable banner. User and basic info come from the hosting MainActivity's view model, and
 * banner pages come from the api service. onViewCreated fits the layout and binds user data.
 * onActivityCreated then builds the banner and observes basic info. Each onResume asks for basic
 * info again, and the observer refreshes the tip bar.
 */
package com.torrofen.views.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.App
import com.torrofen.R
import com.torrofen.adapter.BannerAdapter
import com.torrofen.bean.BannerInfo
import com.torrofen.ext.map
import com.torrofen.ext.showToast
import com.torrofen.http.apiService
import com.torrofen.views.activity.BindIdActivity
import com.torrofen.views.activity.MainActivity
import com.torrofen.views.activity.ShareActivity
import com.zhpan.bannerview.BannerViewPager

class HomeFragment : Fragment() {
    /**
     * Latest guide URL from basic info, or null when the info carries none.
     */
    var novice_guide_url: String? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Top padding equals the status bar height so the header sits below it, with 15dp on each
        // side.
        requireView().findViewById<LinearLayout>(R.id.ll_top).setPadding(
            resources.getDimensionPixelOffset(R.dimen.dp_15),
            ImmersionBar.getStatusBarHeight(this),
            resources.getDimensionPixelOffset(R.dimen.dp_15),
            0
        )
        // Region text joins province, city and area, and a null part adds nothing. iv_right shows
        // only when is_register is exactly "1".
        mainActivity.mainViewModel.userLiveData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.tv_address).text =
                it?.province_name.orEmpty() + it?.city_name.orEmpty() + it?.area_name.orEmpty()
            requireView().findViewById<ImageView>(R.id.iv_right).visibility =
                if (it?.is_register == "1") View.VISIBLE else View.GONE
        })
        // Fills the same fields at once from the cached user, with the same rules as the observer
        // above.
        App.userInfo?.let {
            requireView().findViewById<TextView>(R.id.tv_address).text =
                it.province_name.orEmpty() + it.city_name.orEmpty() + it.area_name.orEmpty()
            requireView().findViewById<ImageView>(R.id.iv_right).visibility = if (it.is_register == "1") View.VISIBLE else View.GONE
        }
    }

    /**
     * Resolved on first use. It throws a ClassCastException if the host activity is not a
     * MainActivity.
     */
    private val mainActivity: MainActivity by lazy { activity as MainActivity }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so requireView inside loadBanner finds the inflated banner.
        loadBanner()

        mainActivity.mainViewModel.basicLiveData.observe(viewLifecycleOwner, Observer {
            // A null or empty broadcast hides the whole tip row.
            requireView().findViewById<RelativeLayout>(R.id.rl_tips).visibility =
                if (it?.broadcast.isNullOrEmpty()) View.GONE else View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_tips).text = it?.broadcast.orEmpty()
            novice_guide_url = it?.novice_guide_url
        })

    }

    private fun loadBanner() {
        val banner = requireView().findViewById<BannerViewPager<BannerInfo>>(R.id.banner)

        banner.apply {
            adapter = BannerAdapter()
            setLifecycleRegistry(lifecycle)
            // jump_type "1" opens BindIdActivity, or shows a toast if the user is already
            // registered. "2" opens ShareActivity, and any other value does nothing.
            setOnPageClickListener { _, position ->
                val bannerInfo = data[position]
                when (bannerInfo.jump_type) {
                    "1" -> {
                        if (App.userInfo?.is_register == "1") {
                            this@HomeFragment.showToast(R.string.has_certification)
                        } else {
                            startActivity(Intent(activity, BindIdActivity::class.java))
                        }
                    }
                    "2" -> startActivity(Intent(activity, ShareActivity::class.java))
                }
            }
            setIndicatorSliderGap(context.resources.getDimension(R.dimen.dp_8).toInt())
            // Called after the setters so the adapter, lifecycle, click listener and gap are part
            // of the built banner.
            create()
        }

        // Observed with the view as owner, so updates arrive only while this view exists. A null
        // result leaves the current banner pages unchanged.
        apiService.banner().map().observe(viewLifecycleOwner, Observer {
            it?.let {
                requireView().findViewById<BannerViewPager<BannerInfo>>(R.id.banner).refreshData(it)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen refreshes the tip bar.
        mainActivity.mainViewModel.getBasicInfo(viewLifecycleOwner)
    }
}
