/*
 * Loads every PDF the file-scanning manager reports and publishes the list through pdfFiles, but
 * only while read-storage permission is held. Without that permission it asks the permissions
 * manager to show its request dialog and loads nothing.
 */
package com.zenlatix.reda.pdfhelper.viewmodels

import android.Manifest
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zenlatix.reda.pdfhelper.models.classes.DeviceFile
import com.zenlatix.reda.pdfhelper.utilities.managers.FileType
import com.zenlatix.reda.pdfhelper.utilities.managers.RuntimePermissionsManagerInterface
import com.zenlatix.reda.pdfhelper.utilities.managers.ScanDeviceFilesManagerInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Get all pdf files from all the device storages
 */
open class DeviceBooksViewModel(
    var scanDeviceFilesManager: ScanDeviceFilesManagerInterface,
    var runtimePermissionsManager: RuntimePermissionsManagerInterface
) : ViewModel() {

    /**
     * Stays unset until a scan finishes, and each successful call to getAllPdfFiles replaces the
     * whole list.
     */
    val pdfFiles: MutableLiveData<ArrayList<DeviceFile>> = MutableLiveData<ArrayList<DeviceFile>>()

    fun getAllPdfFiles() {
        if (runtimePermissionsManager.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // The scan runs on the IO dispatcher in a new scope that is not tied to the ViewModel,
            // so clearing the ViewModel does not cancel it.
            CoroutineScope(Dispatchers.IO).launch {
                val allPdfFiles =
                    scanDeviceFilesManager.getAllFiles(
                        FileType.PDF
                    )
                // LiveData.value may only be set on the main thread, hence the switch back.
                withContext(Dispatchers.Main) {
                    pdfFiles.value = allPdfFiles
                }
            }
        } else {
            // Nothing is retried here, so getAllPdfFiles must be called again once the user grants
            // access.
            runtimePermissionsManager.showRequestPermissionsDialog(Array(1) { Manifest.permission.READ_EXTERNAL_STORAGE })
        }
    }
}
