/*
 * Lets callers check and request runtime permissions without holding an activity.
 */
package com.zenlatix.reda.pdfhelper.utilities.managers

interface RuntimePermissionsManagerInterface {

    fun isPermissionGranted(permission: String): Boolean

    fun showRequestPermissionsDialog(permissions: Array<String>)
}
