/*
 * Gates registration behind the write-external-storage permission.
 * checkPermissionUUIDWithPermissionCheck calls checkPermissionUUID at once if the permission is
 * held, else asks the system with request code 3. The activity forwards the answer to
 * onRequestPermissionsResult here, which registers on grant.
 */
@file:JvmName("RegisterActivityPermissionsDispatcher")

package com.torrofen.views.activity

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_CHECKPERMISSIONUUID = 3
private val PERMISSION_CHECKPERMISSIONUUID =
    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun RegisterActivity.checkPermissionUUIDWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(
            this,
            *PERMISSION_CHECKPERMISSIONUUID
        )
    ) {
        checkPermissionUUID()
    } else {
        ActivityCompat.requestPermissions(
            this, PERMISSION_CHECKPERMISSIONUUID,
            REQUEST_CHECKPERMISSIONUUID
        )
    }
}

fun RegisterActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_CHECKPERMISSIONUUID -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                checkPermissionUUID()
            } else {
                // A denial with no rationale to show means the user chose not to be asked again,
                // so storageNeverAskAgain tells them to enable storage; a plain denial does
                // nothing.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(
                        this,
                        *PERMISSION_CHECKPERMISSIONUUID
                    )
                ) {
                    storageNeverAskAgain()
                }
            }
        }
    }
}
