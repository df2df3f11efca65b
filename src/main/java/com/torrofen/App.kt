package com.torrofen

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.torrofen.bean.BasicInfo
import com.torrofen.bean.UserInfo
import com.torrofen.ext.getShared
import com.torrofen.http.HttpHelper

/**
 * The application: holds the shared state the screens read and sends the saved session token
 * with every request.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        sharedPreferences = getSharedPreferences("torrofen", Context.MODE_PRIVATE)
        // Registered before apiService first builds its client, which reads the builder once.
        HttpHelper.addInterceptor { chain ->
            val token = getShared("token", "")
            chain.proceed(
                if (token.isEmpty()) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            )
        }
    }

    companion object {
        var app: App? = null
        var sharedPreferences: SharedPreferences? = null
        var userInfo: UserInfo? = null
        var basicInfo: BasicInfo? = null
        var isInitAd = false
    }
}
