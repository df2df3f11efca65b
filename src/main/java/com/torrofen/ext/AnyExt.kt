/*
 * Top-level helpers shared across the app: preference storage through App.sharedPreferences,
 * keyboard, toast and navigation shortcuts, click throttling, LiveData response unwrapping, MD5
 * hashing, ad SDK setup and reward-video loading, recursive file deletion and text fitting. Many
 * helpers come as a plain function taking an Activity or View, plus an extension that delegates to
 * it. The preference helpers dereference App.sharedPreferences with !!, so it must be set before
 * any of them runs. initAdSDK records its outcome in App.isInitAd, which makes later calls return
 * early.
 */
package com.torrofen.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.arch.core.util.Function
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.mob.adsdk.AdConfig
import com.mob.adsdk.AdSdk
import com.torrofen.App
import com.torrofen.bean.ResponseData
import com.torrofen.http.HttpHelper
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 保存数据到本地
 */
fun saveShared(key: String, value: Any) {
    // Boolean, Int, Float and Long use their typed setters; anything else, such as a Double or a
    // custom object, is stored as its toString(), so reading it back needs getShared with a String
    // default. apply() writes asynchronously.
    when (value) {
        is Boolean -> {
            App.sharedPreferences!!.edit().putBoolean(key, value).apply()

        }
        is Int -> {
            App.sharedPreferences!!.edit().putInt(key, value).apply()

        }
        is Float -> {
            App.sharedPreferences!!.edit().putFloat(key, value).apply()

        }
        is Long -> {
            App.sharedPreferences!!.edit().putLong(key, value).apply()

        }
        else -> {
            App.sharedPreferences!!.edit().putString(key, value.toString()).apply()
        }
    }
}

/**
 * 获取SP中的数据
 */

fun <T> getShared(key: String, defaultValue: T): T {
    // The runtime type of defaultValue picks the getter, so it must match the type that was saved:
    // reading a key saved as Int with a Long default makes SharedPreferences throw
    // ClassCastException. The result is cast to T unchecked.
    return when (defaultValue) {
        is Boolean -> App.sharedPreferences!!.getBoolean(key, defaultValue)
        is Int -> App.sharedPreferences!!.getInt(key, defaultValue)
        is Float -> App.sharedPreferences!!.getFloat(key, defaultValue)
        is Long -> App.sharedPreferences!!.getLong(key, defaultValue)
        else -> App.sharedPreferences!!.getString(key, defaultValue.toString())
    } as T
}

fun deleteShared(key: String) {
    App.sharedPreferences!!.edit().remove(key).apply()
}

fun closeKeyboard(activity: Activity) {
    // peekDecorView returns null before the window's decor exists, and then nothing is hidden.
    activity.window.peekDecorView()?.let {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(
            it.windowToken,
            0
        )
    }
}

/**
 * The JvmName keeps this extension from clashing with closeKeyboard(Activity), because both
 * compile to the same static JVM signature; the other JvmName pairs in this file do the same.
 */
@JvmName("closeOwnKeyboard")
fun Activity.closeKeyboard() = closeKeyboard(this)

/**
 *  防抖
 */
fun throttleFirst(scope: CoroutineScope, view: View?, delay: Long = 1_000L) {
    // This only toggles isClickable: with the default 1000 ms, the view ignores taps for one
    // second and then accepts them again.
    scope.launch {
        view?.isClickable = false
        delay(delay)
        view?.isClickable = true
    }
}

@JvmName("throttleFirstIn")
fun CoroutineScope.throttleFirst(view: View?, delay: Long = 1_000L) = throttleFirst(this, view, delay)

fun showToast(msg: String) {
    Toast.makeText(App.app, msg, Toast.LENGTH_SHORT).show()
}

fun showToast(@StringRes stringId: Int) {
    Toast.makeText(App.app, stringId, Toast.LENGTH_SHORT).show()
}

fun Activity.showToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Activity.showToast(@StringRes stringId: Int) {
    Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show()
}

@JvmName("showToastOn")
fun showToast(activity: Activity, @StringRes stringId: Int) = activity.showToast(stringId)

fun Fragment.showToast(msg: String) {
    Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT).show()
}

fun Fragment.showToast(@StringRes stringId: Int) {
    Toast.makeText(this.activity, stringId, Toast.LENGTH_SHORT).show()
}

inline fun <reified T : Activity> Context.toActivity(intent: Intent? = null, bundle: Bundle? = null) {
    // A supplied intent is reused with its action, data and extras kept and its target class
    // replaced; otherwise a new explicit intent is built. The bundle's extras are merged on top.
    val target = intent?.setClass(this, T::class.java) ?: Intent(this, T::class.java)
    bundle?.let {
        target.putExtras(it)
    }
    startActivity(target)
}

inline fun <reified T : Activity> Fragment.toActivity(intent: Intent? = null, bundle: Bundle? = null) {
    // When the fragment has no activity, a supplied intent keeps whatever target class it already
    // had.
    val target = intent?.also { i -> this.activity?.let { i.setClass(it, T::class.java) } }
        ?: Intent(this.activity, T::class.java)
    bundle?.let {
        target.putExtras(it)
    }
    startActivity(target)
}

/**
 * 打开键盘
 */
fun openKeyboard(activity: Activity, editText: EditText): Boolean {
    // Focusability is set first because requestFocus has no effect on a non-focusable view; the
    // returned Boolean tells whether the input method accepted the show request.
    editText.isFocusable = true
    editText.isFocusableInTouchMode = true
    editText.requestFocus()
    val inputManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    return inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
}

/**
 * 隐藏键盘
 */
fun hideKeyboard(mActivity: Activity) {
    val manager: InputMethodManager = mActivity
        .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    mActivity.window.peekDecorView()?.let {
        manager.hideSoftInputFromWindow(
            it.windowToken,
            0
        )
    }

}

@JvmName("hideOwnKeyboard")
fun Activity.hideKeyboard() = hideKeyboard(this)


/**
 * 过滤LiveData
 */
fun <T> LiveData<ResponseData<T>>.map(onError: (Throwable) -> Boolean = { false }): LiveData<T> =
    Transformations.map(this, Function<ResponseData<T>, T> {
        // A successful response emits its data. Any other response, including a null one, goes to
        // HttpHelper.error with onError and emits null, so observers must handle null.
        if (it?.success == true) it.data else {
            HttpHelper.error(it, onError)
            null
        }
    })

fun String.hash(): String {
    try {
        // Produces the MD5 digest as lowercase hex.
        val instance: MessageDigest = MessageDigest.getInstance("MD5")
        instance.update(this.toByteArray())
        val digest: ByteArray = instance.digest()
        val bi = BigInteger(1, digest)
        // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a yields 31 hex
        // digits and one "0" is prepended to reach 32.
        var hashText: String = bi.toString(16)
        while (hashText.length < 32) {
            hashText = "0$hashText"
        }
        return hashText
    } catch (e: Exception) {
        e.printStackTrace()
        // On failure the caller receives an empty string instead of an exception.
        return ""
    }
}

/**
 * 初始化广告SDK
 */
fun initAdSDK(appId: String?) {
    // Both callbacks set isInitAd, so once init has reported back, whether it succeeded or failed,
    // later calls return without retrying. A null appId does nothing and leaves the flag false.
    if (App.isInitAd) return
    appId?.let {
        AdSdk.getInstance().init(
            App.app?.applicationContext,
            AdConfig.Builder()
                .appId(appId)
                .debug(false)
                .build(),
            object : AdSdk.InitListener {
                override fun onSuccess() {
                    App.isInitAd = true
                }

                override fun onFailure() {
                    App.isInitAd = true
                }
            })
    }
}

/**
 * 设置广告用户Id
 */
fun setAdUserId(id: String?) {
    try {
        // setUserId is called only when e_3 is non-null, and any exception is swallowed, so the id
        // can stay unset without notice.
        if (AdSdk.getInstance().e_3 != null) {
            AdSdk.getInstance().setUserId(id)
        }
    } catch (_: Exception) {
    }
}

/**
 * 加载广告
 */
@SuppressLint("CheckResult")
fun Activity.loadAd(
    onEffectiveness: (Boolean, String?) -> Unit = { _: Boolean, _: String? ->
    }, onError: (String?) -> Unit = {}
) {
    // The listener captures this flag: onReward sets it and onAdClose reports it, so closing the
    // video before the reward fires gives onEffectiveness(false, adId).
    var isEffectiveness = false
    AdSdk.getInstance()
        .loadRewardVideoAd(this, "rv1", false, object : AdSdk.RewardVideoAdListener {
            override fun onError(adId: String?, code: Int, msg: String?) {
                onError(msg)
            }

            override fun onAdLoad(adId: String?) {}
            override fun onAdShow(adId: String?) {}
            override fun onAdClose(adId: String?) {
                onEffectiveness(isEffectiveness, adId)
            }

            override fun onAdClick(adId: String?) {}
            override fun onVideoCached(adId: String?) {}
            override fun onVideoComplete(adId: String?) {}
            override fun onReward(adId: String?) {
                //广告观看完成逻辑处理
                isEffectiveness = true
            }

        })
}

@JvmName("loadAdOn")
fun loadAd(activity: Activity, onEffectiveness: (Boolean, String?) -> Unit, onError: (String?) -> Unit) =
    activity.loadAd(onEffectiveness, onError)

fun isLogged(): Boolean {
    return App.userInfo != null
}

fun callPhone(mActivity: Activity, phone: String) {
    // ACTION_DIAL only opens the dialer with the number filled in and places no call.
    val dialIntent = Intent(
        Intent.ACTION_DIAL, Uri.parse("tel:$phone")
    )
    dialIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    mActivity.startActivity(dialIntent)
}

@JvmName("callPhoneFrom")
fun Activity.callPhone(phone: String) = callPhone(this, phone)

fun deleteFile(file: File?) {
    if (file != null && file.exists()) {
        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory; listFiles returns null for plain files and on I/O errors.
        val childFiles = file.listFiles()
        if (file.isDirectory && childFiles != null && childFiles.isNotEmpty()) {
            for (childFile in childFiles) {
                deleteFile(childFile)
            }
        }
        // The delete result is ignored, so a file that cannot be removed stays without notice.
        file.delete()
    }
}

fun adjustTvTextSize(tv: TextView, maxWidth: Int, text: String?): Float {
    // A 10 px margin is taken on top of the padding: maxWidth 300 with 20 px padding on each side
    // leaves 250 px.
    val availableTextWidth: Int = maxWidth - tv.paddingLeft - tv.paddingRight - 10
    var availableTextSizePx: Float = tv.paint.textSize
    if (availableTextWidth > 0) {
        if (!text.isNullOrEmpty()) {
            val textPaint = TextPaint(tv.paint)
            availableTextSizePx = textPaint.textSize
            // Shrinks a copy of the paint in 1 px steps until the text fits. For example, text
            // measuring 280 px at size 40 with 250 px available tries 39, 38 and so on until it
            // measures 250 or less, then that pixel size is applied to the view.
            while (textPaint.measureText(text) > availableTextWidth) {
                availableTextSizePx -= 1f
                textPaint.textSize = availableTextSizePx
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, availableTextSizePx)
        }
    }
    // With no room or empty text the view is left untouched and its current size is returned.
    return availableTextSizePx
}

@JvmName("adjustOwnTextSize")
fun TextView.adjustTvTextSize(maxWidth: Int, text: String?) = adjustTvTextSize(this, maxWidth, text)

fun loge(msg: Any) {
}
