/*
 * Serializes each outgoing Retrofit request value with fastjson into a JSON byte body labelled as
 * UTF-8 JSON.
 */
package com.torrofen.http.fastjson

import com.alibaba.fastjson.JSON
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import retrofit2.Converter

class FastJsonRequestBodyConverter<T> : Converter<T, RequestBody> {

    override fun convert(value: T): RequestBody? {
        val content = JSON.toJSONBytes(value)
        // The whole byte array, from offset 0 to its length, becomes the request body.
        return RequestBody.create(MEDIA_TYPE, content, 0, content.size) }

    companion object {
        val MEDIA_TYPE: MediaType? = "application/json; charset=UTF-8".toMediaTypeOrNull() }
}
