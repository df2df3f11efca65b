/*
 * Plugs fastjson into Retrofit for both directions. A response body of any declared type goes to a
 * FastJsonResponseBodyConverter built with that type, and every request body goes to a
 * FastJsonRequestBodyConverter. Neither method ever returns null, so Retrofit takes this factory
 * for every body it is asked about.
 */
package com.torrofen.http.fastjson

import java.lang.reflect.Type
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Reads and writes bodies as JSON with fastjson.
 */
class FastJsonConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit):
        Converter<ResponseBody, *> = FastJsonResponseBodyConverter<Any>(type)

    override fun requestBodyConverter(
        type: Type, parameterAnnotations: Array<Annotation>, methodAnnotations: Array<Annotation>, retrofit: Retrofit
    ): Converter<*, RequestBody> = FastJsonRequestBodyConverter<Any>()
}
