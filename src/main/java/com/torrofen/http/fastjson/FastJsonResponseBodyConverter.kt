/*
 * Reads a whole HTTP response body as UTF-8 text and parses it with fastjson into the Type given
 * at construction.
 */
package com.torrofen.http.fastjson

import com.alibaba.fastjson.JSON
import okhttp3.ResponseBody
import retrofit2.Converter
import java.io.IOException
import java.lang.reflect.Type

class FastJsonResponseBodyConverter<T>(private val type: Type) : Converter<ResponseBody, T> {

    @Throws(IOException::class)
    override fun convert(value: ResponseBody): T {
        val source= value.source()
        val bufferString = source.readUtf8()
        // The text is fully in memory before parsing, so the source can be closed here.
        source.close()
        return JSON.parseObject<T>(bufferString, type)
    }
}
