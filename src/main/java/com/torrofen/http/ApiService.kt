/*
 * Declares the server endpoints as a Retrofit interface; HttpHelper.createService builds the
 * implementation with a LiveData call adapter and a FastJson converter. Every method except
 * download returns LiveData holding a ResponseData envelope. FormUrlEncoded posts send @Field
 * values, GETs send @Query values, and uploadFile sends one multipart part. Kotlin default
 * arguments are evaluated at each call on the caller's side, so omitted device ids, page numbers
 * and sizes are filled in before the request is built. @JvmSuppressWildcards stops Kotlin from
 * emitting wildcard generic signatures that Retrofit would read through reflection.
 */
package com.torrofen.http

import androidx.lifecycle.LiveData

import com.torrofen.bean.AreaInfo
import com.torrofen.bean.AvatarInfo
import com.torrofen.bean.BannerInfo
import com.torrofen.bean.BasicInfo
import com.torrofen.bean.ContractsInfo
import com.torrofen.bean.ContractsIngInfo
import com.torrofen.bean.IdCardTokenInfo
import com.torrofen.bean.IdCardTokenResult
import com.torrofen.bean.Invitee
import com.torrofen.bean.LoginInfo
import com.torrofen.bean.MyActive
import com.torrofen.bean.Pagination
import com.torrofen.bean.PointShop
import com.torrofen.bean.RebateLogInfo
import com.torrofen.bean.ResponseData
import com.torrofen.bean.TeamInfo
import com.torrofen.bean.UserInfo
import com.torrofen.utils.UUIDUtils

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * description: Retrofit 接口定义
 */
@JvmSuppressWildcards
interface ApiService {

  /**
   * When device_id is omitted, UUIDUtils.getUniqueDeviceCode() is called for this request.
   */
  @FormUrlEncoded
  @POST("auth/login")
  fun login(
    @Field("mobile") mobile: String,
    @Field("password") password: String,
    @Field("device_id") device_id: String = UUIDUtils.getUniqueDeviceCode()
  ): LiveData<ResponseData<LoginInfo>>

  /**
   * device_id defaults as in login; invite_code has no default, so callers without one must still
   * pass a value.
   */
  @FormUrlEncoded
  @POST("auth/register")
  fun register(
    @Field("mobile") mobile: String,
    @Field("password") password: String,
    @Field("sms_code") sms_code: String,
    @Field("invite_code") invite_code: String,
    @Field("device_id") device_id: String = UUIDUtils.getUniqueDeviceCode()
  ): LiveData<ResponseData<Any>>

  /**
   * type is sent as "1" unless the caller passes another value.
   */
  @FormUrlEncoded
  @POST("auth/send_sms")
  fun sendSms(@Field("mobile") mobile: String, @Field("type") type: String = "1"): LiveData<ResponseData<Any>>

  @FormUrlEncoded
  @POST("user/change_pwd")
  fun changePassword(
    @Field("mobile") mobile: String,
    @Field("password") password: String,
    @Field("sms_code") sms_code: String
  ): LiveData<ResponseData<Any>>

  /**
   * Sends the same three fields as changePassword; only the path differs.
   */
  @FormUrlEncoded
  @POST("user/change_pay_pwd")
  fun changePayPassword(
    @Field("mobile") mobile: String,
    @Field("password") password: String,
    @Field("sms_code") sms_code: String
  ): LiveData<ResponseData<Any>>

  /**
   * A POST with no parameters, so Retrofit sends an empty body.
   */
  @POST("user/info")
  fun userInfo(): LiveData<ResponseData<UserInfo>>

  @POST("team/info")
  fun teamInfo(): LiveData<ResponseData<TeamInfo>>

  /**
   * Called with no argument this requests banners?show_type=1.
   */
  @GET("banners")
  fun banner(@Query("show_type") show_type: Int = 1): LiveData<ResponseData<List<BannerInfo>>>

  @FormUrlEncoded
  @POST("work")
  fun applyPartner(
    @Field("name") name: String,
    @Field("car_number") car_number: String,
    @Field("phone") phone: String,
    @Field("wx_number") wx_number: String,
    @Field("address") address: String
  ): LiveData<ResponseData<String>>

  /**
   * The caller builds the part, including its form name, filename and body.
   */
  @Multipart
  @POST("file/upload")
  fun uploadFile(@Part filePart: MultipartBody.Part): LiveData<ResponseData<AvatarInfo>>

  /**
   * file_id is sent as "0" when omitted.
   */
  @FormUrlEncoded
  @POST("user/update")
  fun changeUserInfo(
    @Field("nickname") nickname: String,
    @Field("sex") sex: String,
    @Field("file_id") file_id: String = "0"
  ): LiveData<ResponseData<Any>>

  @FormUrlEncoded
  @POST("user/band_id_card")
  fun bindIdCard(
    @Field("real_name") real_name: String,
    @Field("id_card") id_card: String,
    @Field("province_id") province_id: String,
    @Field("city_id") city_id: String,
    @Field("area_id") area_id: String
  ): LiveData<ResponseData<Any>>

  /**
   * The Kotlin parameter page_size goes out as query key limit, whereas myActive and teamIndex
   * send page_size; rebateLog() picks this GET, and rebateLog("10") picks the POST overload below
   * by argument type.
   */
  @GET("rebate_log")
  fun rebateLog(@Query("page") page: Int = 1, @Query("limit") page_size: Int = 10): LiveData<ResponseData<RebateLogInfo>>

  @GET("rebate_log/activity")
  fun myActive(
    @Query("page") page: Int = 1,
    @Query("type") type: Int = 1,
    @Query("page_size") page_size: Int = 10
  ): LiveData<ResponseData<MyActive>>

  @FormUrlEncoded
  @POST("rebate_log")
  fun rebateLog(@Field("point") point: String): LiveData<ResponseData<String>>

  @GET("area/all")
  fun areaAll(): LiveData<ResponseData<List<AreaInfo>>>

  /**
   * parent_area_code is required, with no default.
   */
  @GET("area")
  fun area(@Query("parent_area_code") parent_area_code: Int): LiveData<ResponseData<AreaInfo>>

  @GET("basic_info")
  fun basicInfo(): LiveData<ResponseData<BasicInfo>>

  @FormUrlEncoded
  @POST("tasks")
  fun tasks(@Field("ad_id") ad_id: String): LiveData<ResponseData<Any>>

  @GET("point_shop")
  fun pointShop(): LiveData<ResponseData<List<PointShop>>>

  @FormUrlEncoded
  @POST("point_shop")
  fun buy(@Field("point_shop_id") point_shop_id: String, @Field("pay_pwd") pay_pwd: String): LiveData<ResponseData<Any>>

  @GET("contracts")
  fun contracts(): LiveData<ResponseData<ContractsInfo>>

  /**
   * Kotlin prefers an overload that needs no defaults, so contracts() resolves to the
   * ContractsInfo version above; at least one argument must be passed to reach this one.
   */
  @GET("contracts")
  fun contracts(@Query("type") type: String = "0", @Query("page") page: Int = 1, @Query("limit") page_size: Int = 10): LiveData<ResponseData<ContractsIngInfo>>

  @FormUrlEncoded
  @POST("contracts")
  fun contractsBuy(
    @Field("contracts_rules_id") contracts_rules_id: String,
    @Field("pay_pwd") pay_pwd: String
  ): LiveData<ResponseData<String>>

  /**
   * The two ordering flags are strings and default to "0".
   */
  @GET("team/index")
  fun teamIndex(
    @Query("page") page: Int = 1,
    @Query("order_total_active") order_total_active: String = "0",
    @Query("order_created_at") order_created_at: String = "0",
    @Query("page_size") page_size: Int = 10
  ): LiveData<ResponseData<Pagination<Invitee>>>

  @GET
  @Streaming
  fun download(@Url url: String): Call<ResponseBody>

  @FormUrlEncoded
  @POST("auth/un_device")
  fun unbind(
    @Field("mobile") mobile: String,
    @Field("sms_code") sms_code: String
  ): LiveData<ResponseData<Any>>

  /**
   * Like idCardTokenResult below, a POST with no parameters and an empty body.
   */
  @POST("id_card_auth/token")
  fun idCardToken(): LiveData<ResponseData<IdCardTokenInfo>>

  @POST("id_card_auth/verify_result")
  fun idCardTokenResult(): LiveData<ResponseData<IdCardTokenResult>>
}
