/*
 * Shows a team summary passed in through the intent and a paged member list that reloads whenever
 * a sort toggle flips. setData fills the header fields from teamInfo and wires the refresh layout
 * so that a refresh requests page 1 and a load-more requests currentPage + 1. findPage reads the
 * tags of the checked radio buttons as sort keys, calls teamIndex, and either replaces or extends
 * the adapter's list. The download button goes through the permission dispatcher's extension
 * functions, which call back into downloadImage or storageNeverAskAgain.
 */
package com.torrofen.views.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.gyf.immersionbar.ImmersionBar
import com.torrofen.R
import com.torrofen.adapter.TeamAdapter
import com.torrofen.bean.InviteUser
import com.torrofen.bean.TeamInfo
import com.torrofen.ext.adjustTvTextSize
import com.torrofen.ext.callPhone
import com.torrofen.ext.loadCircleImage
import com.torrofen.ext.showLevel
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.ext.toFormatFloat
import com.torrofen.http.HttpHelper
import com.torrofen.http.apiService
import com.torrofen.utils.SpaceItemDecoration
import kotlinx.android.synthetic.main.activity_team.*
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class TeamActivity : BaseShareActivity() {

    /**
     * Read once on first access; the cast throws if the intent carries no "data" parcelable, so
     * the activity has to be started with one.
     */
    private val teamInfo: TeamInfo by lazy { intent.getParcelableExtra("data") as TeamInfo }
    /**
     * Last page number the server reported, used to compute the next load-more page; it stays 0
     * until the first response arrives.
     */
    private var currentPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarDarkFont(false)
            .statusBarColor(R.color.color_FF4700)
            .init()
        setContentView(R.layout.activity_team)

        rv_list.layoutManager = LinearLayoutManager(this)
        rv_list.addItemDecoration(SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.dp_15)))
        // The adapter starts with no items; findPage later casts rv_list.adapter back to
        // TeamAdapter, so it has to stay this type.
        rv_list.adapter = TeamAdapter(this, null)

        setData()
    }

    private fun setText(tv: TextView, str: String?) {
        // A null value is shown as "0"; otherwise the string is passed through toFormatFloat with
        // pattern "0".
        val text = str?.toFormatFloat("0") ?: "0"
        tv.text = text
        // Posted so the text is sized after layout. Before layout, width is 0.
        tv.post {
            tv.adjustTvTextSize(tv.width, text)
        }
    }

    private fun setData() {
        setText(tv_validActive, teamInfo.expertise_valid_active)
        setText(tv_areaActive, teamInfo.min_area_active)
        setText(tv_exp, teamInfo.exp_val)
        setText(tv_totalActive, teamInfo.total_active)
        tv_shareCode.text = teamInfo.share_code
        tv_invite.visibility = View.GONE
        ll_invite.visibility = View.GONE
        if (tv_invite.visibility == View.VISIBLE) {
            setInviteUser(teamInfo.invite_user!!)
        }

        // Refresh always restarts at page 1 and load-more asks for the page after the one the
        // server last returned, so both depend on findPage updating currentPage.
        rl_list.setOnRefreshListener { findPage(1, true) }
        rl_list.setOnLoadMoreListener { findPage(currentPage + 1, false) }
        // Fires the refresh listener after a short delay, so the first page loads without user
        // input.
        rl_list.autoRefresh(200)
    }

    // Flip the sort direction, then reload the list
    fun updateActive(v: View) {
        lifecycleScope.throttleFirst(v)
        // Only the two known buttons swap; if neither is checked nothing changes, but the list
        // still reloads.
        when (rg_active.checkedRadioButtonId) {
            R.id.rb_activeUp -> rg_active.check(R.id.rb_activeDown)
            R.id.rb_activeDown -> rg_active.check(R.id.rb_activeUp)
        }
        // Reloads through the refresh listener, so the new direction is sent along with page 1.
        rl_list.autoRefresh()
    }

    fun updateTime(v: View) {
        lifecycleScope.throttleFirst(v)
        // Same toggle as updateActive, applied to the time group.
        when (rg_time.checkedRadioButtonId) {
            R.id.rb_timeUp -> rg_time.check(R.id.rb_timeDown)
            R.id.rb_timeDown -> rg_time.check(R.id.rb_timeUp)
        }
        rl_list.autoRefresh()
    }

    private fun findPage(page: Int, isRefresh: Boolean) {
        val activeId = rg_active.checkedRadioButtonId
        // Each radio button's tag holds the sort value sent to the server; the cast needs one
        // button in each group checked and a String tag on it.
        val activeTag = findViewById<RadioButton>(activeId).tag as String
        val timeId = rg_time.checkedRadioButtonId
        val timeTag = findViewById<RadioButton>(timeId).tag as String
        apiService.teamIndex(page, activeTag, timeTag).observe(this) {
            // The indicator is stopped before the success check, so it also stops when the request
            // fails.
            if (isRefresh) rl_list.finishRefresh() else rl_list.finishLoadMore()
            if (it.success != true) {
                HttpHelper.error(it)
                return@observe
            }
            it.data?.current_page?.let { currentPage = it }
            it.data?.data?.let { data ->
                val adapter = rv_list.adapter as TeamAdapter
                // Page 1 replaces the list and any other page appends to it.
                if (page == 1) adapter.setList(data) else adapter.addAll(data)
                // Load-more stays on only while a page returns at least 10 items; for example 10
                // items keeps it on and 9 turns it off until the next refresh sets it again.
                rl_list.setEnableLoadMore(data.size >= 10)
            }
        }
    }

    fun copy(v: View) {
        // Nothing is copied or toasted when there is no share code.
        if (teamInfo.share_code != null) {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Label", teamInfo.share_code)
            clipboard.setPrimaryClip(clip)
            showToast(this, R.string.share_code_copy)
        }
    }

    fun download(v: View) {
        lifecycleScope.throttleFirst(v)
        // Extension from the dispatcher file; it either downloads now or asks for storage
        // permission, with the answer arriving in onRequestPermissionsResult.
        downloadImageWithPermissionCheck()
    }

    fun downloadImage() {
        // initQr supplies the bitmap and saveQr writes it; the bitmap is recycled only inside the
        // save callback, so it must not be used after that.
        initQr { image ->
            saveQr(image) {
                showToast(this, R.string.share_code_download)
                image.recycle()
            }
        }
    }

    /**
     * Called by the dispatcher when permission was denied and the system will no longer show a
     * rationale.
     */
    fun storageNeverAskAgain() {
        showToast(this, R.string.open_storage_first)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Resolves to the two-argument extension in the dispatcher file rather than to this
        // override, since the parameter lists differ.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    fun callPhone(v: View) {
        lifecycleScope.throttleFirst(v)
        if (teamInfo.invite_user?.mobile != null) {
            callPhone(teamInfo.invite_user?.mobile!!)
        }
    }

    private fun setInviteUser(user: InviteUser) {
        tv_time.text = user.created_at
        iv_avatar.loadCircleImage(user.avatar, R.mipmap.mine_avatar)
        tv_nickName.text = user.nickname
        setText(tv_userActivity, user.activity_val)
        setText(tv_userExp, user.exp_val)
        setText(tv_userAreaActive, user.min_area_active)
        setText(tv_userValidActive, user.expertise_valid_active)
        iv_level.showLevel(user.level_id)
        // The flag arrives as a string; only "1" counts as certified, and the label then follows
        // the checked state.
        tv_register.isChecked = user.is_register == "1"
        tv_register.text = getString(if (tv_register.isChecked) R.string.already_certified else R.string.not_certified)
    }


    /**
     * 建立写入SD卡文件流
     *
     * @param body 响应数据
     */
    private fun writeResponseBodyToDisk(body: ResponseBody, fileName: String): String? {
        try {
            val sdcard = Environment.getExternalStorageDirectory()
            // Files go under a fixed folder on external storage, which is created on first use.
            val localPath = "$sdcard/torrofen/shareCode"
            // 获取存储目录
            val fileStorage = File(localPath)
            if (!fileStorage.exists()) {
                fileStorage.mkdirs()
            }

            val savePath = File(fileStorage.absolutePath, fileName)
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                // Copies in 4096-byte chunks until read returns -1, then returns the absolute path
                // of the saved file.
                val buffer = ByteArray(4096)

                inputStream = body.byteStream()
                outputStream = FileOutputStream(savePath)
                while (true) {
                    val read = inputStream.read(buffer)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                }

                outputStream.flush()
                return savePath.absolutePath
            } catch (e: IOException) {
                Log.e("hao", "拷贝文件失败1：" + e.message)
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            Log.e("hao", "拷贝文件失败2：" + e.message)
            return null
        }
        return null
    }

}
