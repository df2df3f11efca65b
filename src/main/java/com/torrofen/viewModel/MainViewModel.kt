/*
 * Fetches user info and basic info from the API and copies each result into the App-wide fields.
 * It passes the user id or ad app id on to the ad setup and republishes the value on this
 * ViewModel's LiveData. Both calls observe with the caller's lifecycle owner, so delivery follows
 * that owner's lifecycle.
 */
package com.torrofen.viewModel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torrofen.App
import com.torrofen.bean.BasicInfo
import com.torrofen.bean.UserInfo
import com.torrofen.ext.getShared
import com.torrofen.ext.initAdSDK
import com.torrofen.ext.map
import com.torrofen.ext.setAdUserId
import com.torrofen.http.getApiService

class MainViewModel : ViewModel() {

    val userLiveData = MutableLiveData<UserInfo>()
    val basicLiveData = MutableLiveData<BasicInfo>()

    fun getUserInfo(owner: LifecycleOwner) {
        // Without a stored token no request is made and userLiveData keeps its previous value.
        if (getShared("token", "").isEmpty()) return
        getApiService().userInfo().map().observe(owner) {
            App.userInfo = it
            App.userInfo?.id?.let { uid ->
                setAdUserId(uid)
            }
            userLiveData.postValue(it)
        }
    }


    fun getBasicInfo(owner: LifecycleOwner) {
        getApiService().basicInfo().map().observe(owner) {
            App.basicInfo = it
            App.basicInfo?.ad_app_id?.let { appId ->
                initAdSDK(appId)
            }
            basicLiveData.postValue(it)
        }
    }
}
