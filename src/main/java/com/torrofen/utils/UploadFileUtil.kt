/*
 * Builds a multipart upload for a file and sends it through the API service, returning the
 * server's response as LiveData. The file body is wrapped in ProgressRequestBody, which passes
 * length and type through from the wrapped body. On each real write, it routes the bytes through a
 * forwarding sink that adds each chunk's size to a running count.
 */
package com.torrofen.utils

import androidx.lifecycle.LiveData
import com.torrofen.bean.AvatarInfo
import com.torrofen.bean.ResponseData
import com.torrofen.http.getApiService
import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

object UploadFileUtil {

    /**
     * The form field is named "file", the file's own name is sent as the filename, and the body is
     * tagged multipart/form-data.
     */
    private fun createMultipart(file: File): MultipartBody.Part {
        val requestFile = file.asRequestBody(
            "multipart/form-data".toMediaTypeOrNull()
        )
        return ProgressRequestBody(requestFile).let {
            MultipartBody.Part.createFormData("file", file.name, it)
        }
    }

    fun uploadFile(file: File): LiveData<ResponseData<AvatarInfo>> = createMultipart(file).let {
        getApiService().uploadFile(it)
    }

    class ProgressRequestBody(private val mDelegate: RequestBody) :
        RequestBody() {
        private var mTotal: Long = 0
        private var mCurrent: Long = 0


        override fun contentLength(): Long {
            return mDelegate.contentLength()
        }

        override fun contentType(): MediaType? {
            return mDelegate.contentType()
        }

        override fun writeTo(sink: BufferedSink) {
            // In-memory buffers (e.g. from logging) are written straight through without counting
            if (sink is Buffer) {
                mDelegate.writeTo(sink)
                return
            }
            // The counting wrapper is built for each real write, as a retry hands in a new sink
            // and counts again from 0.
            mCurrent = 0
            val bufferedSink = wrapSink(sink).buffer()
            mDelegate.writeTo(bufferedSink)
            // The flush pushes bytes still held in the okio buffer through the counting sink
            // before writeTo returns, so they are sent and counted.
            bufferedSink.flush()
        }

        // Wraps the sink to track the total and written byte counts
        private fun wrapSink(sink: Sink): Sink {
            return object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    // mTotal is read from contentLength on the first counted chunk and then kept,
                    // since it is never reset here, unlike mCurrent.
                    if (mTotal == 0L) {
                        mTotal = contentLength()
                    }
                    // For example, chunks of 8192 and 1808 bytes leave mCurrent at 10000.
                    mCurrent += byteCount
                }
            }
        }
    }
}
