/*
 * Runs a three-step identity binding screen. Two checkboxes act as step markers: checking one
 * swaps which panel is visible. The next() handler reads which panel is showing to pick its
 * action: check the name, ID and address form, send the bind request, or close with RESULT_OK.
 * selectAddress loads the area tree into three parallel lists for a picker and keeps the chosen
 * indexes o1–o3, which the bind request later reads.
 */
package com.torrofen.views.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.App
import com.torrofen.R
import com.torrofen.bean.AreaInfo
import com.torrofen.ext.hideKeyboard
import com.torrofen.ext.map
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.http.HttpHelper
import com.torrofen.http.apiService
import com.bigkoo.pickerview.builder.OptionsPickerBuilder

class BindIdActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {

    /**
     * The list order sets the step order, because nextPage checks the first box that is not yet
     * checked.
     */
    private val cbs: List<CheckBox> by lazy {
        listOf<CheckBox>(findViewById(R.id.cb_pay),
            findViewById(R.id.cb_success)
        )
    }

    private var realName: String? = null
    private var idCard: String? = null

    /**
     * Set to true only when the picker is confirmed. The form check and the bind branch both
     * require it.
     */
    var isSelectAddress: Boolean = false
    val province = mutableListOf<AreaInfo>()
    val city = mutableListOf<MutableList<AreaInfo>>()
    val area = mutableListOf<MutableList<MutableList<AreaInfo>>>()
    /**
     * These are picker indexes into province, city[o1] and area[o1][o2]. Both the picker's start
     * position and the bind request read them.
     */
    var o1 = 0
    var o2 = 0
    var o3 = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).apply {
            fitsSystemWindows(true)
            statusBarDarkFont(true)
            init()
        }
        setContentView(R.layout.activity_bind_id)

        // This is registered after setContentView so the lazy list can find the boxes in the
        // inflated layout.
        cbs.forEach {
            it.setOnCheckedChangeListener(this)
        }
    }

    fun next(v: View) {
        lifecycleScope.throttleFirst(v)
        when {
            findViewById<LinearLayout>(R.id.ll_realName).visibility == View.VISIBLE -> {
                realName = findViewById<EditText>(R.id.et_realName).text.toString()
                idCard = findViewById<EditText>(R.id.et_id).text.toString()
                when {
                    realName.isNullOrEmpty() -> showToast(R.string.tips_input_name)
                    idCard.isNullOrEmpty() -> showToast(R.string.tips_input_id)
                    // Only the length is checked, so any 18-character text passes.
                    idCard?.length != 18 -> showToast(R.string.tips_input_id_error)
                    !isSelectAddress -> showToast(R.string.tips_input_address)
                    else -> nextPage()
                }
            }
            findViewById<LinearLayout>(R.id.ll_success).visibility == View.VISIBLE -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            // Reached when the cb_pay panel is showing. It reuses the name and ID kept from the
            // first step.
            !realName.isNullOrEmpty() && !idCard.isNullOrEmpty() && isSelectAddress -> {
                // The city and district lookups use getOrNull, so a province with no cities sends
                // empty ids rather than throwing.
                apiService.bindIdCard(
                    realName!!, idCard!!, province[o1].id.orEmpty(),
                    city[o1].getOrNull(o2)?.id.orEmpty(), area[o1].getOrNull(o2)?.getOrNull(o3)?.id.orEmpty()
                ).observe(this@BindIdActivity, Observer {
                    if (it.success == true) {
                        nextPage()
                        App.userInfo?.is_register = "1"
                    } else {
                        HttpHelper.error(it)
                    }
                })
            }
        }
    }

    // Advances to the next step by checking the first unchecked step box
    private fun nextPage() {
        // On the first call this checks cb_pay, and on the second it checks cb_success. Once both
        // are checked it does nothing.
        cbs.forEach {
            if (!it.isChecked) {
                it.isChecked = true
                return
            }
        }
    }

    override fun onCheckedChanged(bt: CompoundButton, isCheck: Boolean) {
        // Unchecking is ignored, so only a newly checked box decides which panel shows.
        if ( !isCheck) {
            return
        }
        // The name panel is hidden on any check and is never shown again.
        findViewById<LinearLayout>(R.id.ll_realName).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_pay).visibility =
            if (bt.id == findViewById<CheckBox>(R.id.cb_pay).id) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.ll_success).visibility =
            if (bt.id == findViewById<CheckBox>(R.id.cb_success).id) View.VISIBLE else View.GONE

        // The button changes to "complete" because the next tap on it ends the activity.
        if (findViewById<LinearLayout>(R.id.ll_success).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.tv_submit).text = getString(R.string.complete)
        }
    }

    fun selectAddress(v: View) {
        lifecycleScope.throttleFirst(v, 2000)
        hideKeyboard()
        // A null area list is ignored and leaves the picker unopened.
        apiService.areaAll().map().observe(this, Observer {
            if (it != null) {
                // The lists are cleared first so that reopening the picker does not append a
                // second copy of the tree.
                province.clear()
                city.clear()
                area.clear()
                province.addAll(it)
                // Build the city and district levels for the three-column picker
                it.forEach { provinceInfo ->
                    val cities = mutableListOf<AreaInfo>()
                    // Each city gets one district list, even an empty one, so indexes line up. For
                    // example, cities [A, B] with A having 3 districts and B none give area[i] =
                    // [[a1, a2, a3], []].
                    val districts = mutableListOf<MutableList<AreaInfo>>()
                    provinceInfo.son?.forEach { cityInfo ->
                        cities.add(cityInfo)
                        val cityDistricts = mutableListOf<AreaInfo>()
                        cityInfo.son?.let { sons -> cityDistricts.addAll(sons) }
                        districts.add(cityDistricts)
                    }
                    city.add(cities)
                    area.add(districts)
                }

                // The picker reopens at the last chosen indexes.
                val pickerView = OptionsPickerBuilder(this) { options1, options2, options3, _ ->
                    o1 = options1
                    o2=options2
                    o3=options3
                    // Missing levels add nothing to the label. A province with no cities shows
                    // only the province name.
                    findViewById<TextView>(R.id.tv_area).text=
                        province[o1].area_name + city[o1].getOrNull(o2)?.area_name.orEmpty() +
                            area[o1].getOrNull(o2)?.getOrNull(o3)?.area_name.orEmpty()
                    isSelectAddress = true
                }
                    .setTitleText("")
                    .setSubmitColor(resources.getColor(R.color.color_FF4700))
                    .setCancelColor(resources.getColor(R.color.color_9))
                    .setSelectOptions(o1,o2,o3)
                    .build<AreaInfo>()
                pickerView.setPicker(province,city,area)
                pickerView.show()
            }
        })
    }
}
