/*
 * Turns a Retrofit Call into a LiveData that starts the request the first time it gains an active
 * observer and then posts one result. A successful response posts its body. Transport failures and
 * non-2xx responses are posted as a ResponseData carrying an ErrorData, so observers receive
 * errors as values instead of exceptions.
 */
package com.torrofen.http.livedata

import androidx.lifecycle.LiveData
import com.torrofen.bean.ErrorData
import com.torrofen.bean.ResponseData
import com.torrofen.utils.JsonUtils
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

class LiveDataCallAdapter<T>(private val responseType: Type) : CallAdapter<T, LiveData<T>> {

    override fun adapt(call: Call<T>): LiveData<T> {
        return object : LiveData<T>() {
            /**
             * Makes onActive enqueue the call at most once, even when observers attach and detach
             * repeatedly.
             */
            private val started = AtomicBoolean(false)

            override fun onActive() {
                super.onActive()
                if (started.compareAndSet(false, true)) {
                    call.enqueue(object : Callback<T> {
                        override fun onFailure(call: Call<T>, t: Throwable) {
                            val errorData = ErrorData(-1000, t.message)
                            // The unchecked cast depends on T being ResponseData, which the
                            // factory checks before creating this adapter.
                            postValue(ResponseData(false, null, errorData) as T)
                        }

                        override fun onResponse(call: Call<T>, response: Response<T>) {
                            if (response.isSuccessful) {
                                // postValue lets delivery work from whatever thread the callback
                                // runs on.
                                postValue(response.body())
                            } else {
                                try {
                                    val msg = response.errorBody()?.string()
                                    // For a non-2xx response, the error body is parsed as
                                    // ResponseData, and a missing error gets code -1000 with the
                                    // raw text. The code is then replaced with the HTTP status, so
                                    // a 404 ends up with code 404.
                                    val res = JsonUtils.toObj(msg, ResponseData::class.java)
                                    if (res.error == null) {
                                        res.error = ErrorData(-1000, msg)
                                    }
                                    res.error?.code = response.code()
                                    postValue(res as T)
                                } catch (e: Exception) {
                                    // Any exception in the error-body path falls back to code
                                    // -2000.
                                    val errorData = ErrorData(-2000, "server error")
                                    postValue(ResponseData(false, null, errorData) as T)
                                }
                            }
                        }
                    })
                }
            }
        }
    }

    override fun responseType(): Type = responseType

}
