/*
 * Displays the QR bitmap that the base class's initQr callback delivers, and saves it when the
 * button is pressed. The click goes through the storage-permission extension, which calls
 * saveQrDisk only once permission is held. qrBitmap is shared by display, saving and recycling.
 */
package com.torrofen.views.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageView
import com.torrofen.R
import com.torrofen.ext.showToast

class ShareActivity : BaseShareActivity() {

    /**
     * Stays null until the initQr callback fires, so a save before then passes null to saveQr.
     */
    var qrBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        initQr {
            qrBitmap = it
            findViewById<ImageView>(R.id.iv_qr).setImageBitmap(qrBitmap)
        }

        findViewById<Button>(R.id.btn_save).setOnClickListener {
            saveQrDiskWithPermissionCheck()
        }

    }

    fun saveQrDisk() {
        saveQr(qrBitmap) {
            // The callback argument is formatted into the success message before the screen
            // closes.
            showToast(getString(R.string.save_qr_ok, it))
            finish()
        }
    }

    fun storageNeverAskAgain() {
        showToast(R.string.open_storage_first)
    }

    // Any touch on the screen closes it
    override fun onTouchEvent(event: MotionEvent): Boolean {
        finish()
        return super.onTouchEvent(event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Hands off to the dispatcher's two-argument extension, which needs only the request code
        // and grant results.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the bitmap's pixel memory once the screen is torn down.
        qrBitmap?.recycle()
    }
}
