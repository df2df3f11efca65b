/*
 * Gates login behind the storage-write permission. If it is already held, login() runs
 * immediately; otherwise a request goes out under REQUEST_LOGIN, and the activity forwards the
 * result here.
 */
package com.torrofen.views.activity

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_LOGIN = 1

private val PERMISSION_LOGIN =
    arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

fun LoginActivity.loginWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_LOGIN)) {
        login()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_LOGIN, REQUEST_LOGIN)
    }
}

fun LoginActivity.onRequestPermissionsResult(
    requestCode: Int,
    grantResults: IntArray
) {
    // Results for any other request code are ignored.
    when (requestCode) {
        REQUEST_LOGIN -> {
            // Every entry in grantResults must be granted.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                login()
            } else {
                // When a rationale could still be shown, nothing happens and the user must submit
                // again.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(
                        this,
                        *PERMISSION_LOGIN
                    )
                ) {
                    storageNeverAskAgain()
                }
            }
        }
    }
}
