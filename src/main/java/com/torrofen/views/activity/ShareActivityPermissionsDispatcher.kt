/*
 * Gates saveQrDisk behind the external-storage write permission. If the permission is already
 * granted, it saves at once; otherwise it requests the permission with code 4. The result handler
 * saves if the permission was granted. If it was denied and no rationale may be shown, it calls
 * storageNeverAskAgain.
 */
package com.torrofen.views.activity

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_SAVEQRDISK = 4

private val PERMISSION_SAVEQRDISK = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun ShareActivity.saveQrDiskWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SAVEQRDISK)) {
        saveQrDisk()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_SAVEQRDISK, REQUEST_SAVEQRDISK)
    }
}

fun ShareActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SAVEQRDISK -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                saveQrDisk()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SAVEQRDISK)) {
                storageNeverAskAgain()
            }
        }
    }
}
