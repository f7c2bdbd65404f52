/*
 * Checks and requests Android runtime permissions on behalf of one activity, so a caller can test
 * whether a permission is held and show the system dialog only when it is not.
 */
package com.zenlatix.reda.pdfhelper.utilities.managers

import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The result of a request comes back to the activity's onRequestPermissionsResult with
 * [requestCode].
 */
class RuntimePermissionsManager(private val activity: Activity, private val requestCode: Int) :
    RuntimePermissionsManagerInterface {

    override fun isPermissionGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun showRequestPermissionsDialog(permissions: Array<String>) {
        // All permissions in the array share the single request code given to the constructor.
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
}
