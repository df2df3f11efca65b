/*
 * Supplies a LiveDataCallAdapter for Retrofit methods that return LiveData<ResponseData<...>>.
 * Non-LiveData return types get null so that Retrofit tries other factories, and any other
 * LiveData element type is rejected.
 */
package com.torrofen.http.livedata

import androidx.lifecycle.LiveData
import com.torrofen.bean.ResponseData
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class LiveDataCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != LiveData::class.java) {
            return null
        }

        // For LiveData<ResponseData<User>> this is ResponseData<User>, which also becomes the
        // adapter's responseType for the body converter.
        val observableType = getParameterUpperBound(0, returnType as ParameterizedType)

        if (getRawType(observableType) != ResponseData::class.java)
            throw IllegalArgumentException("type must be ResponseData")

        if (observableType !is ParameterizedType) {
            throw IllegalArgumentException("resource must be parameterized")
        }
        return LiveDataCallAdapter<Any>(observableType)
    }
}
