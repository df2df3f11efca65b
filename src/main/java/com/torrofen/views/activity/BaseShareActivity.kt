/*
 * Builds a QR bitmap from the current user's share string and saves a bitmap as a JPEG on external
 * storage, reporting results through callbacks. Both methods launch work in lifecycleScope on the
 * IO dispatcher and switch to the main dispatcher before calling the callback, so callers may
 * update views directly. The bitmap from initQr can be passed to saveQr.
 */
package com.torrofen.views.activity

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.lifecycleScope
import com.torrofen.App
import com.torrofen.R
import com.torrofen.ext.showToast
import com.torrofen.utils.QRCodeUtil
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseShareActivity : BaseActivity() {
    /**
     * f is never called when App.userInfo or its share_qrcode_str is null, or when
     * createQRCodeBitmap returns null.
     */
    fun initQr(f: (Bitmap) -> Unit) {
        App.userInfo?.let {
            it.share_qrcode_str?.let { share ->
                lifecycleScope.launch(Dispatchers.IO) {
                    // The dp dimension is converted to pixels and truncated, then used for both
                    // width and height, so the code is square.
                    val size = resources.getDimension(R.dimen.dp_230).toInt()
                    QRCodeUtil.createQRCodeBitmap(share, size, size)?.let { bitmap ->
                        // Combine off the main thread, then deliver the result on the main thread
                        val qrBitmap = QRCodeUtil.combineBitmap(resources, bitmap, size)
                        withContext(Dispatchers.Main) {
                            f(qrBitmap)
                        }
                    }
                }
            }
        }
    }

    fun saveQr(qrBitmap: Bitmap?, f: (String) -> Unit) {
        val status = Environment.getExternalStorageState()
        // The check runs on the calling thread before anything is launched, so an unmounted card
        // only shows a toast.
        if (status != Environment.MEDIA_MOUNTED) {
            showToast(R.string.storage_not_mounted)
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val path = "${Environment.getExternalStorageDirectory()}/torrofen/qr"
            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // The directory is created even for a null bitmap; in that case nothing is written and
            // f is not called.
            if (qrBitmap == null) return@launch
            try {
                val file = File("$path/${System.currentTimeMillis()}.jpg")
                // use closes the stream even if compress throws; 100 is the highest JPEG quality.
                FileOutputStream(file).use { fos ->
                    qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                    fos.flush()
                }
                withContext(Dispatchers.Main){
                    // 保存图片后发送广播通知更新数据库
                    // MediaStore refuses an insert that sets _data since Android 11 (it threw here, so
                    // f never ran); the media scanner registers the saved file instead.
                    MediaScannerConnection.scanFile(this@BaseShareActivity, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
                    // scanFile runs asynchronously with no callback, so f gets the path before
                    // scanning has finished.
                    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                    f(file.absolutePath)
                }
            } catch (e: Exception) {
                // A failed write or scan is only printed, and f is not called.
                e.printStackTrace()
            }

        }
    }
}
