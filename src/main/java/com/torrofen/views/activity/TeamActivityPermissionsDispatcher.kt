/*
 * Checks and requests storage write permission for TeamActivity before the share QR image is
 * saved, then routes the permission result back into the activity. The request code ties each
 * request to its result branch.
 */
@file:JvmName("TeamActivityPermissionsDispatcher")

package com.torrofen.views.activity

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_DOWNLOADIMAGE = 5

private val PERMISSION_DOWNLOADIMAGE = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)


fun TeamActivity.downloadImageWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_DOWNLOADIMAGE)) {
        this.downloadImage()
    } else {
        ActivityCompat.requestPermissions(
            this, PERMISSION_DOWNLOADIMAGE, REQUEST_DOWNLOADIMAGE)
    }
}


fun TeamActivity.onRequestPermissionsResult(
        requestCode: Int,
        grantResults: IntArray) {
    when (requestCode) {
        // A grant runs the download; a denial reaches storageNeverAskAgain only when the system
        // would no longer show a rationale, and is otherwise ignored.
        REQUEST_DOWNLOADIMAGE -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            this.downloadImage()
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this,
                *PERMISSION_DOWNLOADIMAGE)) {
            this.storageNeverAskAgain()
        }
    }
}
