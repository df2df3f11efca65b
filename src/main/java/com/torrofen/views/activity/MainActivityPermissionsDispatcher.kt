/*
 * Checks a fixed set of phone-state, location and storage permissions for MainActivity and runs
 * adPermissions once they are held, otherwise asking the system for them.
 */
@file:JvmName("MainActivityPermissionsDispatcher")

package com.torrofen.views.activity

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_ADPERMISSIONS = 2

private val PERMISSION_ADPERMISSIONS = arrayOf(
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

fun MainActivity.adPermissionsWithPermissionCheck() {
    // With all four held, adPermissions runs at once; otherwise the system's answer comes back
    // under REQUEST_ADPERMISSIONS.
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_ADPERMISSIONS)) {
        adPermissions()
    } else {
        ActivityCompat.requestPermissions(
            this, PERMISSION_ADPERMISSIONS,
            REQUEST_ADPERMISSIONS
        )
    }

}

fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_ADPERMISSIONS -> {
            // adPermissions runs only when every result is granted; a denial leaves it uncalled,
            // with no new request.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                adPermissions()
            }
        }
    }


}
