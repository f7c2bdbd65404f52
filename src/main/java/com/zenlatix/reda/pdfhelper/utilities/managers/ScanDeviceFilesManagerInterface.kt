/*
 * Contract for listing the device's files of one given file type.
 */
package com.zenlatix.reda.pdfhelper.utilities.managers

import com.zenlatix.reda.pdfhelper.models.classes.DeviceFile

interface ScanDeviceFilesManagerInterface {

    fun getAllFiles(fileType: FileType): ArrayList<DeviceFile>
}
