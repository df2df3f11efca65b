/*
 * Collects a partner application form, checks it and sends it to the server, with a three-level
 * area picker filled from the server. selectAddress fetches the whole area tree and flattens it
 * into the index-aligned province, city and area lists. It then opens a picker whose selection
 * writes the joined names into tv_apply_area and sets isSelectAddress. submit checks the fields in
 * order, stops at the first failure with a toast, and sends the text the picker last wrote as the
 * area. A non-null response is shown as a toast and closes the screen.
 */
package com.torrofen.views.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.gyf.immersionbar.ktx.immersionBar
import com.gyf.immersionbar.ktx.statusBarHeight
import com.torrofen.R
import com.torrofen.bean.AreaInfo
import com.torrofen.ext.hideKeyboard
import com.torrofen.ext.map
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.http.apiService
import kotlinx.android.synthetic.main.activity_apply_partner.*

class ApplyPartnerActivity : BaseActivity() {

  // Status bar height read in onCreate and used as the title bar's top margin, because the window
  // does not fit system windows.
  private var marginTop = 0
  // Set only by the picker's select listener, so submit refuses until the user has picked an area
  // at least once.
  private var isSelectAddress = false
  // Last picked indices, passed to setSelectOptions so that reopening the picker starts at the
  // previous choice.
  private var o1 = 0
  private var o2 = 0
  private var o3 = 0

  // Index-aligned with city and area: city[i] holds the children of province[i], and area[i][j]
  // holds the children of city[i][j]. The picker relies on this alignment.
  private val province = arrayListOf<AreaInfo>()
  private val city = arrayListOf<List<AreaInfo>>()
  private val area = arrayListOf<List<List<AreaInfo>>>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_apply_partner)

    immersionBar {
      fitsSystemWindows(false)
      statusBarDarkFont(false)
      statusBarColor(R.color.color_FFC50B)
      keyboardEnable(true)
      // Read inside the immersionBar block so the value is ready before the title bar margin is
      // set below.
      marginTop = statusBarHeight
    }
    (rl_title_bar.layoutParams as RelativeLayout.LayoutParams).topMargin = marginTop
  }

  fun submit(v: View) {
    lifecycleScope.throttleFirst(v)
    val name = et_apply_name.text.toString()
    if (name.isEmpty()) {
      showToast(R.string.input_apply_name)
      return
    }

    val id = et_apply_id.text.toString()
    if (id.isEmpty()) {
      showToast(R.string.input_apply_id)
      return
    }
    // Only the length is checked: a 17-character entry is rejected, but the characters themselves
    // are not checked.
    if (id.length != 18) {
      showToast(R.string.tips_input_id_error)
      return
    }

    val phone = et_apply_phone.text.toString()
    if (phone.isEmpty()) {
      showToast(R.string.input_apply_phone)
      return
    }
    if (phone.length != 11) {
      showToast(R.string.tips_input_phone_error)
      return
    }

    val wx = et_apply_wx.text.toString()
    if (wx.isEmpty()) {
      showToast(R.string.input_apply_wx)
      return
    }

    if (!isSelectAddress) {
      showToast(R.string.input_apply_area)
      return
    }

    val area = tv_apply_area.text.toString()

    // Only a non-null result shows a toast and finishes; a null result leaves the form open for
    // another try.
    apiService.applyPartner(name, id, phone, wx, area).map().observe(this, Observer {
      if (it != null) {
        showToast(it)
        finish()
      }
    })
  }

  @SuppressLint("SetTextI18n")
  fun selectAddress(v: View) {
    lifecycleScope.throttleFirst(v, 2000)
    hideKeyboard()

    apiService.areaAll().map().observe(this, Observer {
      if (it != null) {
        // Cleared before refilling so that repeated opens do not append a second copy and break
        // the index alignment.
        province.clear(); city.clear(); area.clear()
        province.addAll(it)
        for (provinceInfo in it) {
          val cities = arrayListOf<AreaInfo>()
          val districts = arrayListOf<List<AreaInfo>>()
          // A province whose son is null still adds empty city and district lists, so positions
          // stay aligned.
          provinceInfo.son?.forEach { cityInfo ->
            cities.add(cityInfo)
            val cityDistricts = arrayListOf<AreaInfo>()
            cityInfo.son?.let { sons ->
              cityDistricts.addAll(sons)
            }
            districts.add(cityDistricts)
          }
          city.add(cities)
          area.add(districts)
        }

        val pickerView = OptionsPickerBuilder(
          this@ApplyPartnerActivity,
          OnOptionsSelectListener { options1, options2, options3, _ ->
            o1 = options1
            o2 = options2
            o3 = options3
            // getOrNull guards against indices past an empty child list; a province with no cities
            // yields just its own name.
            tv_apply_area.text = province[o1].area_name + city[o1].getOrNull(o2)?.area_name.orEmpty() +
              area[o1].getOrNull(o2)?.getOrNull(o3)?.area_name.orEmpty()
            isSelectAddress = true
      })
        .setTitleText("")
        .setSubmitColor(resources.getColor(R.color.color_FF4700))
        .setCancelColor(resources.getColor(R.color.color_9))
        .setSelectOptions(o1, o2, o3)
        .build<AreaInfo>()

        pickerView.setPicker(province, city, area)
        pickerView.show()
      }
    })
  }
}
