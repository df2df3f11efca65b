/*
 * Profile editing screen. onCreate fills the fields from the "data" extra. pickAvatar opens the
 * device picker, and onActivityResult copies the chosen image into the cache and uploads it,
 * keeping the returned file id in fileId. save checks the nickname, then sends nickname, sex and
 * fileId together.
 */
package com.torrofen.views.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.lifecycle.lifecycleScope
import com.torrofen.R
import com.torrofen.bean.UserInfo
import com.torrofen.ext.loadCircleImage
import com.torrofen.ext.map
import com.torrofen.ext.showToast
import com.torrofen.ext.throttleFirst
import com.torrofen.http.HttpHelper
import com.torrofen.http.apiService
import com.torrofen.utils.UploadFileUtil
import java.io.File

/**
 * Edits the user passed as "data": nickname, sex ("1" male, "2" female) and an avatar picked from
 * the device, which is uploaded at once; save sends them and finishes with RESULT_OK.
 */
class EditActivity : BaseActivity() {
    private val pickAvatar = 1
    /**
     * Stays "0" until an upload returns an id, and save sends it as it stands, so a save with no
     * new avatar sends "0".
     */
    private var fileId = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        intent.getParcelableExtra<UserInfo>("data")?.let {
            findViewById<EditText>(R.id.et_nickname).setText(it.nickname)
            // Any sex other than "2", null included, shows as male.
            findViewById<RadioGroup>(R.id.rg_sex).check(if (it.sex == "2") R.id.rb_female else R.id.rb_male)
            findViewById<ImageView>(R.id.iv_avatar).loadCircleImage(it.avatar, R.mipmap.mine_avatar)
        }
    }

    fun pickAvatar(v: View) {
        lifecycleScope.throttleFirst(v)
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), pickAvatar)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, a result for another request or a result with no uri leaves the screen
        // unchanged.
        if (requestCode != pickAvatar || resultCode != RESULT_OK || uri == null) return
        // The picked image is copied to a file, as the upload sends a file.
        val file = File(cacheDir, "avatar")
        // The same cache file "avatar" is overwritten on every pick.
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        UploadFileUtil.uploadFile(file).map().observe(this) {
            // Only a reply with an id updates fileId and the shown avatar, using the signed_url
            // from that reply.
            it?.id?.let { id ->
                fileId = id
                findViewById<ImageView>(R.id.iv_avatar).loadCircleImage(it.signed_url, R.mipmap.mine_avatar)
            }
        }
    }

    fun save(v: View) {
        lifecycleScope.throttleFirst(v)
        val nickname = findViewById<EditText>(R.id.et_nickname).text.toString()
        if (nickname.isEmpty()) {
            showToast(R.string.input_nickname)
            return
        }
        // No checked button counts as male, so sex is always "1" or "2".
        val sex = if (findViewById<RadioGroup>(R.id.rg_sex).checkedRadioButtonId == R.id.rb_female) "2" else "1"
        // On failure HttpHelper.error reports the reply and the screen stays open with its input.
        apiService.changeUserInfo(nickname, sex, fileId).observe(this) {
            if (it.success == true) {
                setResult(RESULT_OK)
                finish()
            } else HttpHelper.error(it)
        }
    }
}
