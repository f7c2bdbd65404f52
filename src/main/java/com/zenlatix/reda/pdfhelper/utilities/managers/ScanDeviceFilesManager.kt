package com.zenlatix.reda.pdfhelper.utilities.managers

import android.content.Context
import android.os.Environment

import com.zenlatix.reda.pdfhelper.models.classes.DeviceFile

import java.io.File

/**
 * Walks every storage of the device, each once: the primary external storage and the roots of
 * the others, taken from their app folders ("<root>/Android/data/<package>/files").
 */
class ScanDeviceFilesManager(private val context: Context) : ScanDeviceFilesManagerInterface {

    override fun getAllFiles(fileType: FileType): ArrayList<DeviceFile> {
        val roots = linkedSetOf(Environment.getExternalStorageDirectory().absoluteFile)
        context.getExternalFilesDirs(null).filterNotNull().forEach {
            roots.add(File(it.absolutePath.substringBefore("/Android/")))
        }

        val files = ArrayList<DeviceFile>()
        for (root in roots) {
            // An unreadable folder lists as null and is skipped.
            root.walkTopDown()
                .filter { it.isFile && it.name.endsWith(fileType.extension, true) }
                .forEach { files.add(DeviceFile(it.name, it.absolutePath)) }
        }
        return files
    }
}
