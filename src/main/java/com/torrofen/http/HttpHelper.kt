/*
 * Sets up network access around one lazily created OkHttpClient.Builder shared by the Retrofit
 * service and the raw get helper. Settings and interceptors on that builder only reach clients
 * built after they are applied, so configuration must precede the first use of apiService. request
 * unwraps a ResponseData into its payload and hands failures to error. error clears the token and
 * opens LoginActivity on 401, and otherwise shows toasts unless the caller's onError returns true.
 */
package com.torrofen.http

import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

import com.torrofen.App
import com.torrofen.R
import com.torrofen.bean.ResponseData
import com.torrofen.ext.deleteShared
import com.torrofen.ext.setAdUserId
import com.torrofen.ext.showToast
import com.torrofen.http.fastjson.FastJsonConverterFactory
import com.torrofen.http.livedata.LiveDataCallAdapterFactory
import com.torrofen.views.activity.LoginActivity

import java.util.concurrent.TimeUnit

import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

import retrofit2.Retrofit

/**
 * description: 网络请求入口
 */
object HttpHelper {
  // The system property "api.base.url" points the app at another server, such as the stand-in in stubs/.
  private val baseUrl = System.getProperty("api.base.url") ?: "https://api.service.example/api/"
  /**
   * Read only once, when clientBuilder is first created; later changes leave the timeouts
   * unchanged.
   */
  var timeOut: Long = 5000

  private val clientBuilder: OkHttpClient.Builder by lazy { createBuilder() }

  //Retrofit Api
  val apiService: ApiService by lazy { createService() }

  /**
   * build() copies the interceptor list, so interceptors added after apiService is created reach
   * only later get calls.
   */
  fun addNetworkInterceptor(interceptor: Interceptor) {
    clientBuilder.addNetworkInterceptor(interceptor)
  }

  fun addInterceptor(interceptor: Interceptor) {
    clientBuilder.addInterceptor(interceptor)
  }

  @Deprecated("")
  fun <T> request(
    data: LiveData<ResponseData<T>>,
    onError: (Throwable) -> Boolean = { false }
  ): LiveData<T?> {
    // A null or unsuccessful envelope yields null after error runs, so observers see failure and a
    // successful null payload alike.
    return Transformations.map(data) { result ->
      return@map if (result != null && result.success == true)
        result.data
      else {
        error(result, onError)
        null
      }

    }
  }

  fun <T> error(responseData: ResponseData<T>?, onError: (Throwable) -> Boolean = { false }) {
    // Returns with no toast or callback when the envelope or its error is null.
    val e = responseData?.error ?: return
    when(e.code) {
      // 401 never calls onError, -2000 always toasts server_error, 500 toasts only if onError
      // returns false, and -1000 only calls onError.
      401, -1000, -2000, 500-> {
        if (e.code == 401 ) {
          // 未授权：清除 token 并跳转登录页
          deleteShared("token")
          val intent = Intent()
          // Required to start an activity from a non-Activity context; if App.app is null, no
          // screen opens but the token and ad user id are still cleared.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          App.app?.apply {
            intent.setClass(this, LoginActivity::class.java)
            startActivity(intent)
          }
          setAdUserId(null)
        }
        else if (e.code == -2000) {
          // 服务器错误
          showToast(R.string.server_error)
        }
        else if (e.code == 500) {
          if (!onError(Throwable(e.message))) {
            showToast("error code: ${e.code}.")
          }
        }
        else {
          // -1000：只交给 onError 处理，不提示
          onError(Throwable(e.message))
        }
      }
      else -> {
        if (!onError(Throwable(e.message))) {
          // A null message shows nothing.
          val errorMsg = e.message ?: return
          showToast(errorMsg)
        }
      }
    }
  }

  fun get(url:String, responseCallback: Callback) {
    // url is appended as given, so get("banners") requests baseUrl followed by banners.
    val request = Request.Builder().url(baseUrl + url).get().build()
    // A fresh client is built per call, picking up interceptors added since.
    clientBuilder.build().newCall(request).enqueue(responseCallback)
  }

  /**
   * Builds a new client and service on every call; the top-level apiService in HttpHelperKt uses
   * it too, giving an instance separate from HttpHelper.apiService.
   */
  fun createService(): ApiService {
    return Retrofit.Builder()
      .baseUrl(baseUrl)
      .client(clientBuilder.build())
      .addCallAdapterFactory(LiveDataCallAdapterFactory())
      .addConverterFactory(FastJsonConverterFactory())
      .build().create(ApiService::class.java)
  }

  private fun createBuilder(): OkHttpClient.Builder {
    return OkHttpClient.Builder().apply {
      // All three timeouts share timeOut, 5000 ms unless changed before first use.
      connectTimeout(timeOut, TimeUnit.MILLISECONDS)
      readTimeout(timeOut, TimeUnit.MILLISECONDS)
      writeTimeout(timeOut, TimeUnit.MILLISECONDS)
    }

  }
}
